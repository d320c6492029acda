package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

class DataSyncResponseListener implements Response.Listener {

    final BackgroundGeolocationService service;
    final LocationRecord data;

    DataSyncResponseListener(BackgroundGeolocationService service, LocationRecord data) {
        this.service = service;
        this.data = data;
    }

    public void handleResponse(JSONObject response) {
        this.service.onRecordResult(true, this.data);
    }

    @Override
    public void onResponse(Object o) {
        handleResponse((JSONObject)o);
    }
}
