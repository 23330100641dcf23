package com.ralrevan.billing.util;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class BillingResult {

    public static final int OK = 0;
    public static final int NOT_PAID = 1;

    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only OK counts as success; every other code, NOT_PAID included, is a failure.
        return response == OK;
    }

    public String getMessage() {
        return message;
    }
}
