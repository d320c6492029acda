// Stand-in for Google Play Services, which no registry we reach serves: just what this library calls.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

// A geofence transition as it travels in an Intent's extras.
public class GeofencingEvent {
    public static final String EXTRA_ERROR_CODE = "gms_error_code";
    public static final String EXTRA_TRANSITION = "geofence_transition";
    public static final String EXTRA_TRIGGERING_LOCATION = "triggering_location";
    public static final String EXTRA_TRIGGERING_GEOFENCE_IDS = "triggering_geofence_ids";
    private static final int NO_ERROR = -1;

    private final int errorCode;
    private final int geofenceTransition;
    private final Location triggeringLocation;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR);
        geofenceTransition = intent.getIntExtra(EXTRA_TRANSITION, NO_ERROR);
        triggeringLocation = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        // Each geofence is rebuilt from an id string, so it carries only its request id, unlike
        // Play Services.
        List<String> ids = intent.getStringArrayListExtra(EXTRA_TRIGGERING_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggeringGeofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    /**
     * A null Intent throws here; Play Services returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
