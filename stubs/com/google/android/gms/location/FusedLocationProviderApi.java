// Stand-in for Google Play Services, which no registry we reach serves: just what this library calls.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    // The location updates asked for, by the PendingIntent they are to be delivered to, until removed.
    public final Map<PendingIntent, LocationRequest> requests = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        // Only records the request; the real call returns a PendingResult.
        requests.put(callbackIntent, request);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }
}
