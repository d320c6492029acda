package com.dorbefen.locationmanager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.List;

// Test helper: collects what is posted on the default EventBus between register() and unregister().
public class PostedEvents {
    private final List<Object> events = new ArrayList<>();

    public PostedEvents register() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void unregister() {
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
