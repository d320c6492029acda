/*
 * Drives HttpRequest.parseNetworkResponse directly with hand-made Volley NetworkResponses and
 * inspects the Response it returns. 201 and 204 succeed with the body parsed as JSON, where an
 * empty body gives an empty object. 205 and 500 fail with the status code in the message. Every
 * parsed answer posts one Bundle, and getHeaders turns the header JSONObject into a string map.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Rule
    public final PostedEvents posted = new PostedEvents();

    private static HttpRequest request(JSONObject headers) {
        // The listeners do nothing because no Response is ever delivered; the tests read the
        // parsed Response instead.
        return new HttpRequest(Request.Method.POST, "http://localhost/locations", new JSONObject(), headers, response -> { }, error -> { });
    }

    private static Response answer(int statusCode, String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Each answer parses through a fresh request with no headers, so only the status code and
        // body vary.
        return request(new JSONObject()).parseNetworkResponse(new NetworkResponse(statusCode, data, Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void successfulAnswerCarriesTheBodyJson() throws Exception {
        Response created = answer(201, "{\"id\":7}");
        assertTrue(created.isSuccess());
        assertEquals(7, ((JSONObject) created.result).getInt("id"));

        // 204 with an empty body still succeeds, yielding an empty JSONObject instead of a parse
        // error.
        Response empty = answer(204, "");
        assertTrue(empty.isSuccess());
        assertEquals(0, ((JSONObject) empty.result).length());
    }

    @Test
    public void otherStatusWithBodyIsAnErrorNamingTheStatus() {
        // 205 is a 2xx code yet fails, so success is not simply the whole 2xx range.
        Response redirect = answer(205, "reset");
        assertFalse(redirect.isSuccess());
        assertTrue(redirect.error.getMessage().contains("205"));

        Response failed = answer(500, "{\"error\":\"down\"}");
        assertFalse(failed.isSuccess());
        assertTrue(failed.error.getMessage().contains("500"));
    }

    @Test
    public void everyAnswerPostsASummaryBundle() {
        answer(200, "{}");
        answer(404, "missing");

        assertEquals(2, posted.of(Bundle.class).size());
    }

    @Test
    public void sendsTheConfiguredHeaders() throws Exception {
        JSONObject headers = new JSONObject().put("Authorization", "Bearer abc").put("X-Device", "42");

        Map<String, String> expected = new HashMap<>();
        expected.put("Authorization", "Bearer abc");
        expected.put("X-Device", "42");
        assertEquals(expected, request(headers).getHeaders());
    }
}
