/*
 * Handles a successful Volley JSON reply to a batch upload by reporting the whole captured record
 * list to the service as succeeded; the reply body itself is ignored.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class BatchSuccessListener implements Response.Listener<JSONObject> {
    final BackgroundGeolocationService service;
    final List records;

    BatchSuccessListener(BackgroundGeolocationService service, List records) {
        this.service = service;
        this.records = records;
    }

    public void onResponse(JSONObject response) {
        service.onBatchResult(true, records);
    }
}
