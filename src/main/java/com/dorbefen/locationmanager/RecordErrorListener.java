/*
 * Single-record counterpart of the batch error handler: on a Volley failure it first passes the
 * error to the service, then reports the one captured record as failed.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dorbefen.locationmanager.data.LocationRecord;

class RecordErrorListener implements Response.ErrorListener {
    final BackgroundGeolocationService service;
    final LocationRecord locationRecord;

    RecordErrorListener(BackgroundGeolocationService service, LocationRecord record) {
        this.service = service;
        this.locationRecord = record;
    }

    public void onErrorResponse(VolleyError error) {
        service.onRequestError(error);
        service.onRecordResult(false, locationRecord);
    }
}
