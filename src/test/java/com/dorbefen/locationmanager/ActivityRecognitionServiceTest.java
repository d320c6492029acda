/*
 * Runs ActivityRecognitionService on Robolectric with hand-built Intents and checks, through the
 * PostedEvents rule, what it posts on the default EventBus. A walking result is posted exactly
 * once, as the same object the Intent carries. An unknown or tilting result, or an Intent with no
 * result at all, posts nothing.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    @Rule
    public final PostedEvents posted = new PostedEvents();

    /**
     * Builds and creates the service, then runs one handleIntent pass for the Intent on the test
     * thread, so anything posted is recorded before this returns.
     */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(ActivityRecognitionService.class, intent).create().handleIntent();
    }

    private static Intent resultIntent(int type) {
        // Confidence 90 and both timestamps are fixed, so only the activity type differs between
        // the cases.
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, 90), 1000L, 500L);
        return new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result);
    }

    @Test
    public void postsTrackedActivity() {
        Intent intent = resultIntent(DetectedActivity.WALKING);
        handle(intent);

        assertEquals(1, posted.of(ActivityRecognitionResult.class).size());
        assertSame(ActivityRecognitionResult.extractResult(intent), posted.of(ActivityRecognitionResult.class).get(0));
    }

    @Test
    public void postsNothingForUnknownTiltingOrNoResult() {
        handle(resultIntent(DetectedActivity.UNKNOWN));
        handle(resultIntent(DetectedActivity.TILTING));
        handle(new Intent());

        assertTrue(posted.of(Object.class).isEmpty());
    }
}
