// Stand-in for the Play Billing Library's ProductDetails (not served; no Play store here). A product the store offers.
package com.android.billingclient.api;

/**
 * Holds only the id; the library's ProductDetails also carries the type, title and price offers.
 */
public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
