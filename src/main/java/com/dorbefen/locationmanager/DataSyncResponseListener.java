/*
 * Volley success callback for uploading one location record. It casts the untyped response to a
 * JSON object and reports that record to the service as succeeded, without reading the body.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

class DataSyncResponseListener implements Response.Listener {

    final BackgroundGeolocationService service;
    final LocationRecord locationRecord;

    DataSyncResponseListener(BackgroundGeolocationService service, LocationRecord record) {
        this.service = service;
        this.locationRecord = record;
    }

    public void handleResponse(JSONObject response) {
        this.service.onRecordResult(true, this.locationRecord);
    }

    @Override
    public void onResponse(Object o) {
        // The cast throws ClassCastException if the request delivers anything other than a
        // JSONObject.
        handleResponse((JSONObject)o);
    }
}
