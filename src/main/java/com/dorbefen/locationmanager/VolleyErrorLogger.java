/*
 * Volley error listener that only writes the error's toString text to the Android info log under
 * decrypted tag and prefix strings; this callback does not use the stored service.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class VolleyErrorLogger implements Response.ErrorListener {

    final BackgroundGeolocationService service;

    VolleyErrorLogger(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(TSGeofence.Settings.decrypt(""),
                TSGeofence.Settings.decrypt("") + error.toString());
    }
}
