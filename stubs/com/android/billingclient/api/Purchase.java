// Stand-in for the Play Billing Library's Purchase (not served; no Play store here). An owned product and the token that names this purchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Holds only the product and token: no purchase state or acknowledgement, both of which the
 * library's Purchase reports.
 */
public final class Purchase {
    private final String productId;
    private final String purchaseToken;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
