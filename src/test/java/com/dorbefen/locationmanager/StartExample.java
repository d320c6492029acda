package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The host's part, as an app does it: start BackgroundGeolocationService with an Intent, let it run
// its start, and print what it did. Not part of the tests; run it with: mvn test -Dtest=StartExample
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // Sends the service's log output to the console.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundGeolocationService.class);
        System.out.println("starting " + intent.getComponent().flattenToShortString());

        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, intent).create().get();
        // Flags 0 and startId 1, as for a first start.
        int answer = service.onStartCommand(intent, 0, 1);

        // The example only prints and asserts nothing, so it can't fail on what it finds.
        System.out.println("start answered START_NOT_STICKY: " + (answer == Service.START_NOT_STICKY));
        System.out.println("toast shown: " + (ShadowToast.getLatestToast() != null) + ", text \"" + ShadowToast.getTextOfLatestToast() + "\"");
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
