/*
 * Keeps location records in a local SQLite table and hands them out for syncing. Every method
 * opens its own database through a new LocationDatabaseHelper, does one read, insert, update or
 * delete, then closes it, so the only state shared between calls is the context. Rows become
 * LocationRecord objects through toRecord, and incoming JSON becomes insert values through
 * toContentValues. fetchForSync both reads the rows that match its filter and sets a column to 1
 * on those same rows, so a later call can skip them. updateLocation and init write 0 into a
 * column.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.data.StringDecoder;

public class SqliteLocationStore implements LocationStore {
    private static final String decodedConstant = StringDecoder.decode("");

    /**
     * Kept only to build a fresh LocationDatabaseHelper in each method.
     */
    private Context context;

    public SqliteLocationStore(Context context) {
        this.context = context;
    }

    @Override
    public List<LocationRecord> getAll() {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<LocationRecord> records = new ArrayList<>();
        try {
            db = new LocationDatabaseHelper(context).getReadableDatabase();
            // Every selection argument is null, so this returns all columns of every row in the
            // table. The finally block closes the cursor and the database even if the query or the
            // conversion throws.
            c = db.query(false, StringDecoder.decode(""), null, null, null, null, null, null, null);

            while (c.moveToNext()) {
                records.add(toRecord(c));
            }
        } finally {
            if (c != null) {c.close();}
            if (db != null) { db.close(); }
        }
        return records;
    }

    @Override
    public List<LocationRecord> fetchForSync() {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<LocationRecord> records = new ArrayList<>();

        try {
            db = new LocationDatabaseHelper(context).getWritableDatabase();

            // Only rows matching the decoded selection are read, with no bound arguments.
            c = db.query(false, StringDecoder.decode(""), null, StringDecoder.decode(""), null, null, null, null, null);

            // Build the list of ids to update
            List<Integer> updateIds = new ArrayList<>();

            // Add the records to the list of updates and the response list.
            while (c.moveToNext()) {
                // Column 0 of the result is taken as the row id; the ids collected here are the
                // only rows the update below touches.
                updateIds.add(c.getInt(0));
                records.add(toRecord(c));
            }

            // Setup the update.
            ContentValues cv = new ContentValues();
            // The value 1 goes into the decoded column for every row read above. For example, ids
            // 3, 7 and 9 are joined with the decoded separator and placed between the decoded
            // prefix and suffix of the where clause.
            cv.put(StringDecoder.decode(""), 1);

            // Run the database update.
            int count = db.update(StringDecoder.decode(""), cv, StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), updateIds) + StringDecoder.decode(""), null);
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + count + StringDecoder.decode(""));

        } finally {
            if (c != null) {c.close();}
            if (db != null) { db.close(); }
        }

        return records;
    }

    @Override
    public boolean updateLocation(LocationRecord rec) {
        // The row is matched by rec.id as a bound argument. The result is true only when exactly
        // one row changed.
        SQLiteDatabase db = new LocationDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put(StringDecoder.decode(""), 0);

        int count = db.update(StringDecoder.decode(""), cv, StringDecoder.decode(""), new String[]{rec.id.toString()});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return count == 1;
    }

    @Override
    public boolean init() {
        SQLiteDatabase db = new LocationDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();

        ContentValues cv = new ContentValues();
        cv.put(StringDecoder.decode(""), 0);

        // With a null where clause the update applies to every row in the table, so count == 1 is
        // true only when the table holds exactly one row.
        int count = db.update(StringDecoder.decode(""), cv, null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return count == 1;
    }

    @Override
    public boolean persist(JSONObject js) {
        SQLiteDatabase db = new LocationDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();

        ContentValues cv = toContentValues(js);
        // -1 stands both for JSON that could not be converted and for a failed insert, since
        // SQLiteDatabase.insert also returns -1 on error.
        long rowId = (cv != null) ? db.insert(StringDecoder.decode(""), null, cv) : -1;

        try {
            // The key is read only for the log line. A JSONException here is printed and not
            // rethrown, so the result still depends on rowId alone.
            String uuid = js.getString(StringDecoder.decode(""));
            Log.d(StringDecoder.decode(""), StringDecoder.decode("") + rowId + StringDecoder.decode("") + uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return rowId > -1;
    }

    @Override
    public void prune(int rowId) {
        SQLiteDatabase db = new LocationDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();
        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + rowId + StringDecoder.decode(""));
        // rowId is placed directly into the where clause text rather than passed as a bound
        // argument.
        db.delete(StringDecoder.decode(""), StringDecoder.decode("") + rowId + StringDecoder.decode(""), null);

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    @Override
    public boolean insertLocation(LocationRecord rec) {
        SQLiteDatabase db = new LocationDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();

        // Removes the row matching rec.id. The two log branches differ only in whether exactly one
        // row went.
        int count = db.delete(StringDecoder.decode(""), StringDecoder.decode(""), new String[] { rec.id.toString() });
        if (count == 1) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + rec.key);
        } else {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + rec.key);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return count == 1;
    }

    @Override
    public void delete(List<LocationRecord> recs) {
        List<Integer> ids = new ArrayList<>();

        for (LocationRecord rec : recs) {
            ids.add(rec.id);
        }

        SQLiteDatabase db = new LocationDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();

        int count = db.delete(StringDecoder.decode(""), StringDecoder.decode("") + TextUtils.join(StringDecoder.decode(""), ids) + StringDecoder.decode(""), null);
        // Records are marked synced only when every id was deleted. With 3 records and 2 rows
        // removed, none are marked. A duplicated id also stops the match, because one row is
        // deleted for two entries.
        if (count == recs.size()) {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + count + StringDecoder.decode(""));
            for (LocationRecord rec : recs) {
                rec.synced = true;
            }
        } else {
            Log.i(StringDecoder.decode(""), StringDecoder.decode("") + count + StringDecoder.decode(""));
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    @Override
    public boolean hasPending() {
        SQLiteDatabase db = new LocationDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();
        // Counts every row of the decoded table; any count above zero means true.
        long count = DatabaseUtils.queryNumEntries(db, StringDecoder.decode(""));

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return count > 0;
    }

    @Override
    public boolean hasLocations() {
        SQLiteDatabase db = new LocationDatabaseHelper(context).getReadableDatabase();
        // getCount gives the number of rows the raw query returns, so the answer depends only on
        // that query.
        Cursor cursor = db.rawQuery(StringDecoder.decode(""), null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count > 0;
    }

    /**
     * Reads three columns by their decoded names and gives this store to each new record.
     */
    private LocationRecord toRecord(Cursor c) {
        return new LocationRecord(this,
                c.getInt(c.getColumnIndex(StringDecoder.decode(""))),
                c.getString(c.getColumnIndex(StringDecoder.decode(""))),
                c.getString(c.getColumnIndex(StringDecoder.decode(""))));
    }

    /**
     * Stores the whole JSON text, one string field from it and a 0 flag. A missing key returns
     * null, and persist then skips the insert.
     */
    private ContentValues toContentValues(JSONObject js) {
        ContentValues cv = new ContentValues();

        try {
            cv.put(StringDecoder.decode(""), js.toString());
            cv.put(StringDecoder.decode(""), js.getString(StringDecoder.decode("")));
            cv.put(StringDecoder.decode(""), 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return cv;
    }
}
