/*
 * Connection callbacks; the stub client only ever calls onBillingSetupFinished, and always with
 * OK.
 */
package com.android.billingclient.api;

/**
 * Stand-in (see BillingClient).
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();

}
