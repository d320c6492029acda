/*
 * Reports a failed batch upload back to the geolocation service: it first forwards the Volley
 * error, then reports the batch's captured records as unsuccessful.
 */
package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class BatchErrorListener implements Response.ErrorListener {
    final BackgroundGeolocationService service;
    final List records;

    BatchErrorListener(BackgroundGeolocationService service, List records) {
        this.service = service;
        this.records = records;
    }

    public void onErrorResponse(VolleyError error) {
        service.onRequestError(error);
        service.onBatchResult(false, records);
    }
}
