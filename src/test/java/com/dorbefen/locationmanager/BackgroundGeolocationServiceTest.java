/*
 * Starts BackgroundGeolocationService with a bare Intent that has no extras. Checks that
 * onStartCommand answers START_NOT_STICKY, shows a toast, makes the service stop itself, leaves it
 * unauthorized and never builds a GoogleApiClient.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    @Test
    public void startWithoutLicenceKeyShowsToastAndStopsItself() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundGeolocationService.class);
        ServiceController<BackgroundGeolocationService> controller = Robolectric.buildService(BackgroundGeolocationService.class, intent).create();
        BackgroundGeolocationService service = controller.get();

        // The controller has only run create(), so the start is driven here by calling
        // onStartCommand directly.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.isAuthorized());
        // Play Services is never reached without a licence.
        assertNull(service.googleApiClient);
        // Runs the service's onDestroy after the checks, so its teardown also runs after a refused
        // start.
        controller.destroy();
    }
}
