package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRecord {
    public String key = null;
    private LocationStore store = null;
    public boolean synced = false;
    public String tag = null;
    public JSONObject json = null;
    public Integer rowId = null;

    public LocationRecord(LocationStore store, Integer rowId, String tag, String locationData) {
        this.store = store;
        this.rowId = rowId;
        this.tag = tag;
        try {
            this.json = new JSONObject(locationData);
            this.key = this.json.getString(StringCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean save() {
        return this.store.insertLocation(this);
    }

    public Boolean markSynced() {
        this.synced = true;
        return this.store.updateLocation(this);
    }
}
