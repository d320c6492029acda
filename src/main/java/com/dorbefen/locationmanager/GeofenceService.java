/*
 * Handles geofence transition intents by decoding the GeofencingEvent and stopping on an error
 * code. Otherwise it adds the current battery fraction and charging state to the triggering
 * Location's extras, then posts the event to the default EventBus. Only enter and exit transitions
 * are posted; dwell or any other value is processed but dropped. Work runs on the IntentService
 * worker thread, one intent at a time.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {
    private static final String logTag = LocationService.TSGeofence.decrypt("");

    public GeofenceService() {
        super(LocationService.TSGeofence.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + geofencingEvent);

        // An errored event is logged with its code and returned early, so no battery data is added
        // and nothing is posted.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            Log.e(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + errorCode);
            return;
        }

        // Get the location that triggered the geofence.
        Location triggeringLocation = geofencingEvent.getTriggeringLocation();

        // getExtras can return null, so a fresh Bundle is used and then set back on the location
        // below.
        Bundle extras = triggeringLocation.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        // Get a batterystat and add it the to location extras.
        Intent batteryStatus = this.registerReceiver(null, new IntentFilter(TSGeofence.Settings.decrypt("")));
        // Determine how full the battery is:
        int level = batteryStatus.getIntExtra(TSGeofence.Settings.decrypt(""), -1);
        int scale = batteryStatus.getIntExtra(TSGeofence.Settings.decrypt(""), -1);
        // Float division gives a fraction, not a percentage: level 45 of scale 100 gives 0.45. If
        // both extras are missing, -1 / -1 gives 1.0, and a scale of 0 yields infinity or NaN
        // rather than an exception.
        float batteryLevel = (float)level / (float)scale;
        extras.putFloat(TSGeofence.Settings.decrypt(""), batteryLevel);
        // Determine whether device is charging:
        int status = batteryStatus.getIntExtra(TSGeofence.Settings.decrypt(""), -1);
        // Full counts as charging; discharging, not charging, unknown or a missing status (-1) all
        // give false.
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        extras.putBoolean(TSGeofence.Settings.decrypt(""), isCharging);

        triggeringLocation.setExtras(extras);

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                EventBus.getDefault().post(geofencingEvent);
                break;
        }
    }
}
