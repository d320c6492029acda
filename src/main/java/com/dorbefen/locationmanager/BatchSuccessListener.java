package com.dorbefen.locationmanager;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class BatchSuccessListener implements Response.Listener<JSONObject> {
    final BackgroundGeolocationService service;
    final List list;

    BatchSuccessListener(BackgroundGeolocationService service, List list) {
        super();
        this.service = service;
        this.list = list;
    }

    public void onResponse(JSONObject response) {
        service.onBatchResult(true, list);
    }
}
