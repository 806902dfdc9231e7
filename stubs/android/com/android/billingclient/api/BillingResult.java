package com.android.billingclient.api;

/**
 * Stand-in (see BillingClient): a response code, 0 for OK and 1 for canceled by the user.
 */
public class BillingResult {

    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

}
