// Stand-in for Google Play Services, which no registry we reach serves: just what this library calls.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionApi {
    // The detection interval asked for, by the PendingIntent the results are to be delivered to, until removed.
    public final Map<PendingIntent, Long> requests = new HashMap<>();

    /**
     * Returns nothing, unlike Play Services' PendingResult.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        requests.put(callbackIntent, detectionIntervalMillis);
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }
}
