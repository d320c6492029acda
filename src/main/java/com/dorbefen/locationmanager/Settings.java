/*
 * Keeps a fixed registry of typed setting keys and a Bundle of their current values, both in
 * static fields shared by all callers. The class initializer builds the registry. init must then
 * supply the SharedPreferences before load runs, because load reads through that reference. load
 * copies two flags straight from preferences and reads the rest from one JSON string stored there,
 * converting each entry by its registered type code. print logs the loaded values, and all exposes
 * the registry itself.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Static holder for the known configuration keys and their loaded values.
public class Settings {
    private static SharedPreferences preferences;
    /**
     * Log tag used by every message in this class.
     */
    public static String TAG = LocationService.TSGeofence.decrypt("");
    /**
     * Untyped list of SettingItem objects; load and print walk it in the numbered registration
     * order.
     */
    public static ArrayList settings;
    /**
     * Loaded values keyed by setting name. Only keys that load actually found are present, so
     * reads of other keys fall back to Bundle defaults.
     */
    public static Bundle values;

    static {
        // Must exist before populateDefaults runs, since that method appends to it.
        settings = new ArrayList();
        populateDefaults();
    }

    // Registers every known setting with its value type (0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object).
    private static void populateDefaults() {
        // Starts an empty value store; nothing is filled in until load is called.
        values = new Bundle();

        // Twenty-nine items are registered, numbered 0 to 28 in the trailing comments.
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 2));                  // 0
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));                      // 1
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));                      // 2
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));                       // 3
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));                  // 4
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 4));                           // 5
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""),1));                    // 6
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 0));                         // 7
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 4));                // 8
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3));                     // 9
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));             // 10
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3));               // 11
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3));                 // 12
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3));                         // 13
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3));             // 14
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3));                     // 15
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));   // 16
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 0));                 // 17
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 0));                             // 18
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3));           // 19
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 3)); // 20
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 5));           // 21
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 5));                 // 22
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 0));                         // 23
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 0));                              // 24
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 0));     // 25
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));           // 26
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 1));// 27
        settings.add(new SettingItem(LocationService.TSGeofence.decrypt(""), 5));         // 28
    }

    public static void init(SharedPreferences prefs) {
        // Stored for later load calls; if this is never called, load fails with a
        // NullPointerException on the null preferences field.
        preferences = prefs;
    }

    /**
     * Each call overlays newly read values onto the same Bundle instead of building a new one.
     */
    public static void load() {
        // These two flags come from preferences directly rather than from the JSON text, and
        // default to false when absent.
        values.putBoolean(TSGeofence.Settings.decrypt(""), preferences.getBoolean(TSGeofence.Settings.decrypt(""), false));
        values.putBoolean(TSGeofence.Settings.decrypt(""), preferences.getBoolean(TSGeofence.Settings.decrypt(""), false));

        JSONObject json = new JSONObject();
        try {
            // If the stored string is not valid JSON, json stays the empty object created above.
            // The loop then loads nothing, and values keeps whatever it held before.
            json = new JSONObject(preferences.getString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, TSGeofence.Settings.decrypt(""));
        }
        SettingItem item;
        for (int i=0; i<settings.size(); i++) {
            item = (SettingItem) settings.get(i);
            // Keys missing from the JSON are skipped rather than removed, so a value from an
            // earlier load stays in values.
            if (json.has(item.name)) {
                try {
                    switch (item.type) {
                        case 0:
                            values.putString(item.name, json.getString(item.name));
                            break;
                        case 1:
                            values.putInt(item.name, json.getInt(item.name));
                            break;
                        case 2:
                            // JSON numbers are read as double and narrowed, so for example 0.1 is
                            // stored as the nearest float value.
                            values.putFloat(item.name, (float) json.getDouble(item.name));
                            break;
                        case 3:
                            values.putBoolean(item.name, json.getBoolean(item.name));
                            break;
                        case 4:
                            values.putLong(item.name, json.getLong(item.name));
                            break;
                        case 5:
                            // A nested object is kept as its serialized JSON text, so readers must
                            // parse it again.
                            values.putString(item.name, json.getJSONObject(item.name).toString());
                            break;
                    }
                } catch (JSONException e) {
                    // A value of the wrong JSON type fails only for this item; the loop goes on
                    // with the next setting.
                    e.printStackTrace();
                    Log.w(TAG, TSGeofence.Settings.decrypt("") + item.name + TSGeofence.Settings.decrypt(""));
                }
            }
        }
    }

    public static void print() {
        String message = "";
        String keyName;

        // The two preference-backed flags are logged first, reading as false if load has not run.
        Log.i(TAG, TSGeofence.Settings.decrypt("") + values.getBoolean(TSGeofence.Settings.decrypt(""), false));
        Log.i(TAG, TSGeofence.Settings.decrypt("") + values.getBoolean(TSGeofence.Settings.decrypt(""), false));
        for (int i=0; i<settings.size(); i++) {
            SettingItem item = (SettingItem) settings.get(i);
            keyName = item.name;
            // These two keys, matched without regard to case, are left out of the per-item
            // listing.
            if (!keyName.equalsIgnoreCase(TSGeofence.Settings.decrypt("")) && !keyName.equalsIgnoreCase(TSGeofence.Settings.decrypt(""))) {
                switch(item.type) {
                    case 0:
                        // A key that load never stored reads as a Bundle default: null for
                        // strings, 0 for numbers and false for booleans.
                        message = keyName + TSGeofence.Settings.decrypt("") + values.getString(item.name);
                        break;
                    case 1:
                        message = keyName + TSGeofence.Settings.decrypt("") + values.getInt(item.name);
                        break;
                    case 2:
                        message = keyName + TSGeofence.Settings.decrypt("") + values.getFloat(item.name);
                        break;
                    case 3:
                        message = keyName + TSGeofence.Settings.decrypt("") + values.getBoolean(item.name);
                        break;
                    case 4:
                        message = keyName + TSGeofence.Settings.decrypt("") + values.getLong(item.name);
                        break;
                    case 5:
                        message = keyName + TSGeofence.Settings.decrypt("") + values.getString(item.name);
                        break;
                }
                Log.i(TAG, TSGeofence.Settings.decrypt("") + message);
            }
        }
    }

    /**
     * Returns the live registry list rather than a copy, so changes made by callers also affect
     * load and print.
     */
    public static ArrayList all() {
        return settings;
    }
}
