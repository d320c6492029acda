/*
 * Holds one stored location: its id, tag, parsed JSON body and a key string read from that JSON,
 * plus the store it came from, so a record can report its own sync outcome through it.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRecord {
    public String key = null;
    private LocationStore store = null;
    public boolean synced = false;
    public String tag = null;
    public JSONObject json = null;
    public Integer id = null;

    public LocationRecord(LocationStore store, Integer id, String tag, String locationData) {
        this.store = store;
        this.id = id;
        this.tag = tag;
        try {
            this.json = new JSONObject(locationData);
            // If the data is not valid JSON, json and key both stay null; if only the field is
            // missing, json is set and key stays null.
            this.key = this.json.getString(StringDecoder.decode(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean onSyncSucceeded() {
        return this.store.insertLocation(this);
    }

    public Boolean onSyncFailed() {
        this.synced = true;
        return this.store.updateLocation(this);
    }
}
