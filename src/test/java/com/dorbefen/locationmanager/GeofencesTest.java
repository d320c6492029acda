/*
 * Checks TSGeofence and GeofenceService against the Play Services classes in use. It covers how
 * the two boolean arguments become transition bits, and that a built request holds just that one
 * geofence with an enter initial trigger. It also checks that each geofence gets its own
 * PendingIntent for GeofenceService, which is kept on the geofence. Finally, an event carrying an
 * error code makes GeofenceService post nothing on the EventBus.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofencesTest {
    @Rule
    public final PostedEvents posted = new PostedEvents();

    @Test
    public void transitionTypesFollowEntryAndExit() {
        // The last two constructor arguments pick the transitions: both true gives ENTER|EXIT =
        // 1|2 = 3, only the second gives EXIT = 2, and only the first gives ENTER = 1.
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
                new TSGeofence("home", 100f, 48.1, 11.5, true, true).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT,
                new TSGeofence("work", 100f, 48.1, 11.5, false, true).transitionTypes);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER,
                new TSGeofence("shop", 60f, 48.2, 11.6, true, false).transitionTypes);
        // With both flags false the result is not 0 but falls back to both transitions, 3.
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
                new TSGeofence("park", 60f, 48.2, 11.6, false, false).transitionTypes);
    }

    @Test
    public void requestTriggersOnEntryForItsGeofence() {
        GeofencingRequest request = new TSGeofence("home", 100f, 48.1, 11.5, true, true).buildGeofencingRequest();

        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, request.initialTrigger);
        assertEquals(1, request.geofences.size());
        assertEquals("home", request.geofences.get(0).getRequestId());
    }

    @Test
    public void eachGeofenceGetsItsOwnPendingIntentForGeofenceService() {
        // The service is only built, never created; it is needed just as the argument to
        // createPendingIntent.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).get();
        TSGeofence home = new TSGeofence("home", 100f, 48.1, 11.5, true, true);
        TSGeofence work = new TSGeofence("work", 200f, 48.2, 11.6, true, true);

        PendingIntent homeIntent = home.createPendingIntent(service);
        PendingIntent workIntent = work.createPendingIntent(service);

        // The two geofences must not share a PendingIntent, and the one returned is also the one
        // stored on the geofence.
        assertNotEquals(homeIntent, workIntent);
        assertEquals(homeIntent, home.pendingIntent);
        for (PendingIntent pendingIntent : Arrays.asList(homeIntent, workIntent)) {
            assertTrue(shadowOf(pendingIntent).isServiceIntent());
            assertEquals(GeofenceService.class.getName(), shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void geofenceServiceDropsEventWithError() {
        // Any error code other than -1 makes GeofencingEvent.hasError() true. Since transition,
        // location and ids are all present, the error is the only reason left for nothing being
        // posted.
        Intent intent = new Intent()
                .putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, new Location("fused"))
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_GEOFENCE_IDS, new ArrayList<>(Arrays.asList("home")));

        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();

        assertTrue(posted.of(Object.class).isEmpty());
    }
}
