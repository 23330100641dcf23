package com.ralrevan.api;

import android.util.Log;

import org.json.JSONObject;

/**
 * Receives the result of an ApiRequest on the main thread. The result goes through onResponse,
 * then onResult, then onComplete, so a subclass may override whichever name it uses and call
 * super to keep the base handling, which only logs an error.
 */
public class ApiCallback {

    /**
     * @param endpoint The URL that was called
     * @param json The parsed answer, or the cached one when the request failed; null on error
     * @param error The error text; null or "" on success
     */
    public void onResponse(String endpoint, JSONObject json, String error) {
        // A subclass that overrides onResponse without calling super skips onResult, onComplete
        // and the base error log.
        onResult(endpoint, json, error);
    }

    public void onResult(String endpoint, JSONObject json, String error) {
        onComplete(endpoint, json, error);
    }

    public void onComplete(String endpoint, JSONObject json, String error) {
        // An empty error counts as success, so nothing is logged.
        if (error != null && !error.isEmpty()) {
            Log.e("ApiCallback", error);
        }
    }
}
