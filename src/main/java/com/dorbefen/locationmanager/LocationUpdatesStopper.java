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
        Log.i(TSGeofence$Settings.decryptString(""),
                TSGeofence$Settings.decryptString(""));
        if (service.singleLocationRequested) {
            service.singleLocationRequested = false;
            if (service.googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(service.googleApiClient, service.singleLocationIntent);
            }
            Bundle params = new Bundle();
            params.putString(TSGeofence$Settings.decryptString(""),
                    TSGeofence$Settings.decryptString(""));
            params.putBoolean(TSGeofence$Settings.decryptString(""), true);
            params.putBoolean(TSGeofence$Settings.decryptString(""), false);
            params.putInt(TSGeofence$Settings.decryptString(""),
                    BackgroundGeolocationService.LOCATION_ERROR_TIMEOUT);
            params.putString(TSGeofence$Settings.decryptString(""),
                    TSGeofence$Settings.decryptString(""));
            EventBus.getDefault().post(params);
        }
    }
}
