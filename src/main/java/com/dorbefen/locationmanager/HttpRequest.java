/*
 * A Volley JSON request that sends custom headers, uses a longer timeout, and reports every raw
 * response to the default EventBus. The constructor fixes the retry policy and tag. When sending,
 * Volley calls getHeaders, which copies the stored JSONObject into a string map. It then calls
 * parseNetworkResponse on its network thread, which posts a summary Bundle before deciding success
 * or failure. Statuses 200 to 204 succeed with the parsed body; all others become a VolleyError
 * for the error listener.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private static final String logTag = TSGeofence.Settings.decrypt("");
    /**
     * Header names and values kept as JSON and converted on each getHeaders call.
     */
    private JSONObject headers;

    public HttpRequest(int method, String url, JSONObject params, JSONObject headers, Response.Listener successResponse, Response.ErrorListener errorResponse) {
        super(
                method,
                url,
                params,
                successResponse,
                errorResponse
        );
        // 20000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging by URL lets callers cancel every pending request to that URL with
        // RequestQueue.cancelAll(url).
        setTag(url);
        this.headers = headers;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + response.statusCode);

        String responseText = null;
        // Response summary posted to the event bus.
        Bundle summary = new Bundle();
        summary.putString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        summary.putInt(LocationService.TSGeofence.decrypt(""), response.statusCode);
        summary.putBoolean(LocationService.TSGeofence.decrypt(""), true);

        if (response.data != null) {
            responseText = new String(response.data);
            summary.putString(LocationService.TSGeofence.decrypt(""), responseText);
        }
        // The summary is posted before the status check, so subscribers see failed responses as
        // well as successful ones.
        EventBus.getDefault().post(summary);

        // A 204 with no body, or a 200 whose body is not valid JSON, still succeeds with an empty
        // JSONObject; only statuses outside 200 to 204 become errors.
        if ((response.statusCode >= 200) && (response.statusCode <= 204)) {
            JSONObject obj = new JSONObject();
            if (responseText != null && responseText.length() > 0) {
                try {
                    obj = new JSONObject(responseText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
        } else if (responseText != null) {
            Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
            Log.i(LocationService.TSGeofence.decrypt(""), responseText);
            // For example, a 404 with a body logs that body and fails with a message carrying 404;
            // without a body the generic error below is used.
            return Response.error(new VolleyError(LocationService.TSGeofence.decrypt("") + response.statusCode));
        }
        return Response.error(new VolleyError(LocationService.TSGeofence.decrypt("")));
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        // A null key is skipped; a JSONException from getString ends the loop, so only headers
        // copied before it are sent.
        Iterator<String> it = headers.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                if (key != null) {
                    params.put(key, headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }
}
