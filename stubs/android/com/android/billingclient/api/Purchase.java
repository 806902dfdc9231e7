package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in (see BillingClient): the products of a purchase.
 */
public class Purchase {

    private final List<String> products;

    Purchase(List<String> products) {
        this.products = products;
    }

    public List<String> getProducts() {
        return products;
    }

}
