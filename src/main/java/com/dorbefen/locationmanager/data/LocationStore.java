/*
 * Persistence contract for location records: saving raw JSON, fetching all or only sync-ready
 * records, inserting, updating, deleting, pruning and checking for stored or pending data.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationStore {
    List getAll();

    List fetchForSync();

    boolean insertLocation(LocationRecord locationRecord);

    boolean init();

    boolean persist(JSONObject json);

    boolean updateLocation(LocationRecord locationRecord);

    void delete(List<LocationRecord> list);

    void prune(int i);

    boolean hasPending();

    boolean hasLocations();
}
