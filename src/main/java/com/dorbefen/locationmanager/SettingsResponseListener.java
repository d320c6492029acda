/*
 * Stores settings fetched by a Volley request and applies them. The JSON reply is checked against
 * the known keys in Settings.values and wrapped under one extra key when none match. It is then
 * written as a string to private shared preferences, and the service's loadSettings is called
 * afterwards.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.Response;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SettingsResponseListener implements Response.Listener {

    final BackgroundGeolocationService service;

    SettingsResponseListener(BackgroundGeolocationService service) {
        this.service = service;
    }

    public void handleResponse(JSONObject response) {
        SharedPreferences settings =
                service.getSharedPreferences(TSGeofence.Settings.decrypt(""), Context.MODE_PRIVATE);

        Bundle preferences = Settings.values;

        // Counts how many top-level keys of the reply are already known setting names.
        int preferenceCount = 0;
        for (Iterator<String> iterator = response.keys(); iterator.hasNext(); ) {

            String key = iterator.next();
            if (preferences.containsKey(key)) {
                preferenceCount++;
            }
        }
        // With no recognised top-level key, the whole reply is nested as the value of a single
        // key; for example {"a":1} with no known key becomes a one-entry object holding {"a":1}.
        if (preferenceCount == 0) {
            JSONObject json = response;
            response = new JSONObject();
            try {
                response.put(TSGeofence.Settings.decrypt(""), json);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TSGeofence.Settings.decrypt(""), response.toString());
        // commit writes synchronously, so loadSettings on the next line reads the new string.
        editor.commit();

        this.service.loadSettings();
    }

    @Override
    public void onResponse(Object o) {
        handleResponse((JSONObject)o);
    }
}
