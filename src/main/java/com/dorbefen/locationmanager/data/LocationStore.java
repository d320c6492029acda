package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationStore {
    List getUnsynced();

    List getAllLocations();

    boolean insertLocation(LocationRecord locationRecord);

    boolean isEmpty();

    boolean insertJson(JSONObject json);

    boolean updateLocation(LocationRecord locationRecord);

    void deleteLocations(List list);

    void deleteLocation(int i);

    boolean hasPending();

    int count();
}
