/*
 * Wraps the Play Billing client as one process-wide object for buying a single in-app product,
 * identified by the id given when it is first created. Building it registers this object as the
 * purchase listener and starts a connection. A successful setup queries existing in-app purchases
 * and consumes each one, and a disconnect schedules a new connection attempt two seconds later on
 * the main thread. launchPurchase looks up the product's details and opens the billing flow on the
 * stored activity. Results come back through onPurchasesUpdated, which consumes purchases and
 * either tells the BillingListener that the product is owned or reports an error.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

public class BillingManager implements PurchasesUpdatedListener {

    private Activity activity;
    private BillingClient billingClient;
    /**
     * Product id used to query details in launchPurchase and, as a substring, to recognise owned
     * products; it is fixed by the first getInstance call and nothing here changes it.
     */
    private String sku;
    /**
     * Filled in automatically only when the constructing activity implements BillingListener;
     * otherwise it stays null until setListener is called.
     */
    private BillingListener listener;
    private static BillingManager instance;

    private BillingManager(Activity a, String s) {
        activity = a;
        sku = s;

        if (activity instanceof BillingListener) {
            listener = (BillingListener) activity;
        }

        try {
            // The library needs pending purchases enabled before build. Setting this object as the
            // listener sends every purchase result to onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(this).build();
            startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call uses its arguments; later calls return the same instance and ignore the
     * activity and id passed. synchronized stops two threads from each building a client.
     */
    public static synchronized BillingManager getInstance(Activity a, String s) {
        if (instance == null) {
            instance = new BillingManager(a, s);
        }
        return instance;
    }

    private void startConnection() {
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup (code 0) triggers the purchase query; other setup
                // results do nothing here, because reconnection is scheduled only from
                // onBillingServiceDisconnected.
                if (billingResult.getResponseCode() ==  0) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                try {
                    // Schedule reconnection attempt
                    scheduleReconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each disconnect posts one attempt to the main looper after 2000 ms, and a further disconnect
     * posts the next, so attempts repeat at that interval until a connection holds.
     */
    private void scheduleReconnect() {
        long RECONNECT_DELAY_MILLISECONDS = 2000; // 2 seconds

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    startConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, RECONNECT_DELAY_MILLISECONDS);
    }

    /**
     * Every reported purchase is consumed before its product ids are checked; onSkuOwned fires
     * once per product id containing sku, e.g. with sku "premium" both "premium" and
     * "premium_lifetime" match. Code 0 with a null list fails the first test and, not being 7,
     * ends in onBillingError.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            // 0: OK
            if (billingResult.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    acknowledgePurchase(purchase);
                    List<String> skus = purchase.getProducts();
                    for (String sk : skus) {
                        if (sk.contains(sku)) {
                            listener.onSkuOwned();
                        }
                    }
                }
            // 7: item already owned
            } else if (billingResult.getResponseCode() == 7) {
                // For code 7 without a purchase list, the user's in-app purchases are fetched and
                // consumed instead; no listener callback is made on this path.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        acknowledgePurchase(purchase);
                    }
                } else {
                    // Handle the case where the user already owns the item
                    // i.e. query the user's existing purchases and process them and acknowledge them
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            if (list.size() > 0) {
                                for (Purchase purchase : list) {
                                    acknowledgePurchase(purchase);
                                }
                            }
                        }
                    });
                }
            } else {
                // Every code other than 0 and 7 lands here, including a user cancelling the flow.
                listener.onBillingError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the purchase token with consumeAsync rather than acknowledging it. The consume
     * result is ignored, so a failed consume is not retried from here.
     */
    void acknowledgePurchase(Purchase purchase) {
        try {
            ConsumeParams acknowledgePurchaseParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(acknowledgePurchaseParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after every successful setup, reconnects included, so purchases left unconsumed earlier
     * are consumed then; this path never calls the listener.
     */
    private void queryPurchases() {
        try {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (list.size() > 0) {
                        for (Purchase purchase : list) {
                            acknowledgePurchase(purchase);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two asynchronous steps: query details for sku, then launch the flow with the first returned
     * product whose id contains sku. A null or empty list, or no match, returns quietly with no
     * callback; the purchase outcome arrives later in onPurchasesUpdated.
     */
    public void launchPurchase() {
        try {
            List<QueryProductDetailsParams.Product> products = ListUtils2.asList(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build()
            );
            QueryProductDetailsParams flowParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            billingClient.queryProductDetailsAsync(flowParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                    try {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            ProductDetails skuDetails = null;
                            for (ProductDetails sd : skuDetailsList) {
                                if (sd.getProductId().contains(sku)) {
                                    skuDetails = sd;
                                    break;
                                }
                            }
                            if (skuDetails == null) {
                                return;
                            }
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ListUtils2.asList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build()
                            );
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            // Reads the activity field when the details arrive, so setActivity
                            // must have been called with a live activity if the first one has
                            // finished.
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Affects only where launchBillingFlow shows its UI; the billing client keeps the context it
     * was built with.
     */
    public void setActivity(Activity a) { activity = a; }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public interface BillingListener {
        void onSkuOwned();
        void onBillingError();
    }
}
