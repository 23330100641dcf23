package com.ralrevan.api;

/**
 * A request addressed by its full URL, the only kind ApiService makes.
 */
public class UrlRequest extends ApiRequest {

    public UrlRequest(String url, ApiCallback callback) {
        // This adds no state; everything comes from ApiRequest.
        super(url, callback);
    }
}
