package com.dorbefen.locationmanager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class BatchErrorListener implements Response.ErrorListener {
    final BackgroundGeolocationService service;
    final List list;

    BatchErrorListener(BackgroundGeolocationService service, List list) {
        super();
        this.service = service;
        this.list = list;
    }

    public void onErrorResponse(VolleyError error) {
        service.onRequestError(error);
        service.onBatchResult(false, list);
    }
}
