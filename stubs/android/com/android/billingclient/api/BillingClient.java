package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play billing client: Google Play's billing service is not here. It connects and
 * offers the in-app product "premium" with a price, and answers unpaid: a purchase flow ends
 * canceled by the user, and queryPurchasesAsync returns only the purchases that a test's own call
 * recorded with recordPurchaseForTest.
 */
public class BillingClient {

    private static final List<Purchase> recordedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResult.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (product.productId.equals("premium") && product.productType.equals("inapp")) {
                details.add(new ProductDetails("€2.99"));
            }
        }
        detailsListener.onProductDetailsResponse(new BillingResult(BillingResult.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult canceled = new BillingResult(BillingResult.USER_CANCELED);
        listener.onPurchasesUpdated(canceled, null);
        return canceled;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases;
        synchronized (recordedPurchases) {
            purchases = new ArrayList<>(recordedPurchases);
        }
        purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResult.OK), purchases);
    }

    /**
     * For tests only: records a purchase of the product, as if the store had one.
     */
    public static void recordPurchaseForTest(String productId) {
        synchronized (recordedPurchases) {
            recordedPurchases.add(new Purchase(Collections.singletonList(productId)));
        }
    }

    /**
     * For tests only: forgets the recorded purchases.
     */
    public static void clearPurchasesForTest() {
        synchronized (recordedPurchases) {
            recordedPurchases.clear();
        }
    }

}
