/*
 * A JUnit rule that registers itself with the default EventBus before each test and unregisters
 * after it. It records every event delivered to its catch-all subscriber in arrival order, and
 * of() filters that record by type.
 */
package com.dorbefen.locationmanager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

// Test helper: a rule that collects what is posted on the default EventBus during each test.
public class PostedEvents extends ExternalResource {
    private final List<Object> events = new ArrayList<>();

    @Override
    protected void before() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void after() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }
}
