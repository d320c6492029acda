package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    public int transitionTypes;
    public int loiteringDelay;
    public int responsiveness;

    public boolean notifyOnEntry;
    public boolean notifyOnExit;

    public PendingIntent pendingIntent;

    private int requestCode;
    private static int requestCounter = 0;
    private static int nextRequestCode() {
        return ++requestCounter;
    }

    public TSGeofence(String requestId, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit) {
        requestCode = nextRequestCode();
        this.requestId  = requestId;
        this.radius      = radius;
        this.latitude   = latitude;
        this.longitude  = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        transitionTypes = 0;
        if (this.notifyOnEntry) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        } else {
            transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
        }
    }

    public GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .build());

        return builder.build();
    }

    public PendingIntent createPendingIntent(BackgroundGeolocationService service) {
        Intent intent = new Intent(service, GeofenceService.class);
        pendingIntent = PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put(TSGeofence$Settings.decryptString(""), requestId);
            json.put(TSGeofence$Settings.decryptString(""), radius);
            json.put(TSGeofence$Settings.decryptString(""), latitude);
            json.put(TSGeofence$Settings.decryptString(""), longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
