// Stand-in for Google Play Services, which no registry we reach serves: just what this library calls.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class GeofencingApi {
    // The geofences added, by the PendingIntent their transitions are to be delivered to, until removed.
    public final Map<PendingIntent, GeofencingRequest> requests = new HashMap<>();

    public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // Only records the request; the real call returns a PendingResult.
        requests.put(pendingIntent, request);
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        requests.remove(pendingIntent);
    }
}
