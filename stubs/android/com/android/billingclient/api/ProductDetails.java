/*
 * Only the one-time offer's formatted price is held here; the real class also carries the product
 * id, name and other details.
 */
package com.android.billingclient.api;

/**
 * Stand-in (see BillingClient): an in-app product and its price.
 */
public class ProductDetails {

    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String formattedPrice) {
        this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static final class OneTimePurchaseOfferDetails {

        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

}
