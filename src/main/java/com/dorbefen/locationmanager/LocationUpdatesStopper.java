/*
 * Runnable that ends a one-shot location request still pending when it runs. It clears the
 * service's request flag and detaches the single-location intent from the fused location provider
 * if the client is connected. It then posts a timeout error Bundle on the default EventBus.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

class LocationUpdatesStopper implements Runnable {

    final BackgroundGeolocationService service;

    LocationUpdatesStopper(BackgroundGeolocationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.i(TSGeofence.Settings.decrypt(""),
                TSGeofence.Settings.decrypt(""));
        // If the flag is already false, nothing is removed and nothing is posted.
        if (service.singleLocationRequested) {
            service.singleLocationRequested = false;
            // Removing updates needs a connected client; when it is disconnected, the flag is
            // still cleared and the error is still posted.
            if (service.googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(service.googleApiClient, service.singleLocationIntent);
            }
            Bundle params = new Bundle();
            params.putString(TSGeofence.Settings.decrypt(""),
                    TSGeofence.Settings.decrypt(""));
            params.putBoolean(TSGeofence.Settings.decrypt(""), true);
            params.putBoolean(TSGeofence.Settings.decrypt(""), false);
            // The error code comes from the service's LOCATION_ERROR_TIMEOUT constant.
            params.putInt(TSGeofence.Settings.decrypt(""),
                    BackgroundGeolocationService.LOCATION_ERROR_TIMEOUT);
            params.putString(TSGeofence.Settings.decrypt(""),
                    TSGeofence.Settings.decrypt(""));
            EventBus.getDefault().post(params);
        }
    }
}
