package com.ralrevan.api;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One call to the server: what ApiService sends (URL, params, method, cache key) and, once it has
 * run, the answer or the error that deliver() hands to the callback.
 */
public abstract class ApiRequest {

    String url;
    ApiCallback callback;
    Activity activity;
    HashMap<String, String> params;
    // Sent as a POST with the params in the query string unless set otherwise (see buildRequest)
    String method = "GET";
    String cacheKey;
    boolean anonymous = false;
    boolean postForced = false;
    String responseBody;
    /**
     * When true, json is the cached answer that stands in for a failed call.
     */
    boolean fromCache = false;
    JSONObject json;
    String error;

    public ApiRequest(String url, ApiCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isPostForced() {
        return postForced;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    /**
     * A request holds one result, so a later call replaces the earlier answer.
     */
    public void handleResponse(JSONObject json) {
        this.json = json;
    }

    /**
     * An error can be set alongside json; deliver() passes both on.
     */
    public void handleError(String error) {
        this.error = error;
    }

    /**
     * Hands the result to the callback; ApiService runs it on the main looper. A request without
     * a callback delivers nothing.
     */
    public void deliver() {
        if (callback != null) {
            // The URL is passed on as the endpoint. When a cached answer replaces a failed call,
            // json and error may both be non-null.
            callback.onResponse(url, json, error);
        }
    }
}
