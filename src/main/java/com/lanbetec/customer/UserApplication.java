/*
 * Keeps the running Application in a static field, set in onCreate, so other code can reach it. It
 * also holds one Volley request queue, created from the application context on the first
 * addToRequestQueue call. trimMessage reduces a validation error body to a single message to show.
 */
package com.lanbetec.customer;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserApplication extends Application {

    private static UserApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized UserApplication getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    /**
     * The first validation message of a 422 body ({"errors": {"field": ["message", ..]}}), "" when
     * there is none.
     */
    public static String trimMessage(String json) {
        try {
            JSONObject errors = new JSONObject(json).getJSONObject("errors");
            // For {"errors": {"phone": ["taken", "short"]}} this yields taken; an empty errors
            // object makes next() throw, and the catch turns that into "".
            JSONArray messages = errors.getJSONArray(errors.keys().next());
            return messages.getString(0);
        } catch (Exception e) {
            return "";
        }
    }
}
