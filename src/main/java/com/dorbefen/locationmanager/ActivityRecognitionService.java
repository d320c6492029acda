/*
 * Receives activity-recognition results delivered as intents and forwards the useful ones through
 * the default EventBus. onHandleIntent runs on the IntentService worker thread. It reads only the
 * most probable activity and posts the whole ActivityRecognitionResult when that activity is a
 * movement or stillness type; unknown, tilting and any unmatched types are dropped. A private
 * helper maps activity type codes to label strings.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import de.greenrobot.event.EventBus;

public class ActivityRecognitionService extends IntentService {
    private static final String logTag = LocationService.TSGeofence.decrypt("");

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public ActivityRecognitionService() {
        super(TSGeofence.Settings.decrypt(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Only the top-ranked activity decides whether anything is posted; its confidence is
            // not checked.
            int type = result.getMostProbableActivity().getType();
            switch(type) {
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.STILL:
                case DetectedActivity.RUNNING:
                case DetectedActivity.WALKING:
                    // Subscribers get the full result, so they can read every ranked activity, not
                    // just the type tested here.
                    EventBus.getDefault().post(result);
                    break;
                case DetectedActivity.UNKNOWN:
                    break;
                case DetectedActivity.TILTING:
                    break;
            }
        }
    }

    private String getActivityName(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return TSGeofence.Settings.decrypt("");
            case DetectedActivity.ON_BICYCLE:
                return TSGeofence.Settings.decrypt("");
            case DetectedActivity.ON_FOOT:
                return TSGeofence.Settings.decrypt("");
            case DetectedActivity.STILL:
                return TSGeofence.Settings.decrypt("");
            case DetectedActivity.UNKNOWN:
                return TSGeofence.Settings.decrypt("");
            case DetectedActivity.TILTING:
                return TSGeofence.Settings.decrypt("");
            case DetectedActivity.WALKING:
                return TSGeofence.Settings.decrypt("");
            case DetectedActivity.RUNNING:
                return TSGeofence.Settings.decrypt("");
            default:
                // Any type code not matched above falls to this default label.
                return TSGeofence.Settings.decrypt("");
        }
    }
}
