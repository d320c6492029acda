package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class LocationService extends IntentService {
    private static final String TAG = TSGeofence$Settings.decrypt("");

    private static final float DEFAULT_RADIUS = 1000f;

    public LocationService() {
        super(LocationService$TSGeofence.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = (Location)intent.getParcelableExtra(LocationService$TSGeofence.decrypt(""));
        if (location != null) {
            Log.i(LocationService$TSGeofence.decrypt(""), LocationService$TSGeofence.decrypt("") + location.toString());
            Bundle locationExtras = location.getExtras();
            if (locationExtras == null) { 
                locationExtras = new Bundle();
            } 
            Intent batteryStatus = registerReceiver(null, new IntentFilter(LocationService$TSGeofence.decrypt("")));
        
            float batteryLevel = (float)batteryStatus.getIntExtra(LocationService$TSGeofence.decrypt(""), -1) / batteryStatus.getIntExtra(LocationService$TSGeofence.decrypt(""), -1);
            locationExtras.putFloat(LocationService$TSGeofence.decrypt(""), batteryLevel);
            
            int status = batteryStatus.getIntExtra(LocationService$TSGeofence.decrypt(""), -1);
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            locationExtras.putBoolean(LocationService$TSGeofence.decrypt(""), isCharging);
            locationExtras.putString(LocationService$TSGeofence.decrypt(""), UUID.randomUUID().toString());
            location.setExtras(locationExtras);
            EventBus.getDefault().post(location);
        }
    }
}
