// Stand-in for the Play Billing Library's BillingClient (not served; no Play store here). It
// connects at once and answers "unpaid": the store offers any in-app product asked about, owns
// none, and a launched purchase flow ends as cancelled by the user. Only a test's own call to
// setOwnedForTest makes an item owned: then purchase queries list it and a purchase flow for it
// reports it purchased, until it is consumed. Answers arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * build checks nothing, and startConnection always answers OK at once and never disconnects. The
 * library's builder throws without a listener or pending-purchase support, and its connection can
 * fail or drop.
 */
public final class BillingClient {
    private static final Map<String, Purchase> OWNED = new ConcurrentHashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the account now owns this in-app product (a fresh purchase of it). */
    public static void setOwnedForTest(String productId) {
        OWNED.put(productId, new Purchase(productId, UUID.randomUUID().toString()));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = ProductType.INAPP.equals(params.productType) ? new ArrayList<>(OWNED.values()) : new ArrayList<>();
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (ProductType.INAPP.equals(product.productType)) {
                // Every id asked for is offered, with no price or title; the library returns only
                // products set up in the Play Console.
                details.add(new ProductDetails(product.productId));
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams offered : params.productDetailsParamsList) {
            Purchase owned = OWNED.get(offered.productDetails.getProductId());
            if (owned != null) {
                bought.add(owned);
            }
        }
        if (bought.isEmpty()) {
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            // An owned item is reported as bought again with OK; the library answers
            // ITEM_ALREADY_OWNED for an in-app item that has not been consumed.
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        boolean consumed = false;
        for (Purchase purchase : OWNED.values()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                consumed = OWNED.remove(purchase.getProducts().get(0), purchase);
            }
        }
        final int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
