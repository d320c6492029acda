/*
 * Runs LocationUpdatesStopper against a BackgroundGeolocationService whose single-location request
 * is registered with FusedLocationApi. With a request pending, the flag is cleared, the updates
 * for singleLocationIntent are removed and one Bundle is posted. With none pending, the
 * registration stays and nothing is posted.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesStopperTest {
    @Rule
    public final PostedEvents posted = new PostedEvents();
    private BackgroundGeolocationService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(BackgroundGeolocationService.class).get();
        // Connecting here completes at once, so the request below is made on a connected client.
        service.googleApiClient = new GoogleApiClient.Builder(service).addApi(LocationServices.API).build();
        service.googleApiClient.connect();
        service.singleLocationIntent = PendingIntent.getService(service, 1, new Intent(service, LocationService.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // FusedLocationApi records this request under singleLocationIntent, which is the key the
        // assertions look up to see whether it was removed.
        LocationServices.FusedLocationApi.requestLocationUpdates(service.googleApiClient, LocationRequest.create().setNumUpdates(1), service.singleLocationIntent);
    }

    @After
    public void tearDown() {
        // FusedLocationApi is a static field, so without clearing, its recorded requests would
        // carry over into the next test.
        LocationServices.FusedLocationApi.requests.clear();
    }

    @Test
    public void pendingSingleRequestIsEndedWithATimeoutError() {
        service.singleLocationRequested = true;

        new LocationUpdatesStopper(service).run();

        assertFalse(service.singleLocationRequested);
        assertFalse(LocationServices.FusedLocationApi.requests.containsKey(service.singleLocationIntent));
        assertEquals(1, posted.of(Bundle.class).size());
    }

    @Test
    public void withNoPendingRequestItDoesNothing() {
        service.singleLocationRequested = false;

        new LocationUpdatesStopper(service).run();

        assertTrue(LocationServices.FusedLocationApi.requests.containsKey(service.singleLocationIntent));
        assertTrue(posted.of(Object.class).isEmpty());
    }
}
