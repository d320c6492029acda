/*
 * Feeds a 503 VolleyError to BatchErrorListener and RecordErrorListener. A proxied LocationStore
 * logs each call, and the test checks that every record the listeners hold comes back to its store
 * through updateLocation, in record order.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncListenersTest {
    // What the records hand back to their store, as "method id".
    private final List<String> storeCalls = new ArrayList<>();
    /**
     * A dynamic proxy implements the store: each call is logged as the method name plus the id of
     * the LocationRecord in its first argument, and answers true. Any store method called must
     * therefore take a LocationRecord first and return a boolean, or the handler throws.
     */
    private final LocationStore store = (LocationStore) Proxy.newProxyInstance(LocationStore.class.getClassLoader(),
            new Class<?>[] {LocationStore.class}, (proxy, method, args) -> {
                storeCalls.add(method.getName() + " " + ((LocationRecord) args[0]).id);
                return true;
            });

    @Test
    public void failedSyncHandsEachRecordBackToItsStoreToRetry() {
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).get();
        // The listeners get a built but uncreated service, and an error carrying a 503 response
        // with a plain-text body.
        VolleyError error = new VolleyError(new NetworkResponse(503, "busy".getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap(), false));

        new BatchErrorListener(service, Arrays.asList(new LocationRecord(store, 1, "a", "{}"), new LocationRecord(store, 2, "b", "{}"))).onErrorResponse(error);
        new RecordErrorListener(service, new LocationRecord(store, 3, "c", "{}")).onErrorResponse(error);

        assertEquals(Arrays.asList("updateLocation 1", "updateLocation 2", "updateLocation 3"), storeCalls);
    }
}
