package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;

import java.util.List;

import s0.h_2;
import s0.i_2;
import s0.k_2;
import s0.l_2;
import s0.m_2;
import s0.n_2;

public class BillingManager implements m_2 {

    private Activity activity;
    private a_2 billingClient;
    private String sku;
    private BillingListener listener;
    private static BillingManager instance;

    private BillingManager(Activity a, String s) {
        activity = a;
        sku = s;

        if (activity instanceof BillingListener) {
            listener = (BillingListener) activity;
        }

        try {
            billingClient = a_2.c(activity).b(e_2.c().b().a()).c(this).a();
            startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized BillingManager getInstance(Activity a, String s) {
        if (instance == null) {
            instance = new BillingManager(a, s);
        }
        return instance;
    }

    private void startConnection() {
        billingClient.f(new s0.f_2() {
            @Override
            public void a(d_2 billingResult) {
                if (billingResult.b() ==  0) {
                    queryPurchases();
                }
            }

            @Override
            public void b() {
                try {
                    // Schedule reconnection attempt
                    scheduleReconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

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

    @Override
    public void a(d_2 billingResult, List<Purchase> purchases) {
        try {
            // 0: OK
            if (billingResult.b() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    acknowledgePurchase(purchase);
                    List<String> skus = purchase.b();
                    for (String sk : skus) {
                        if (sk.contains(sku)) {
                            listener.onSkuOwned();
                        }
                    }
                }
            // 7: item already owned
            } else if (billingResult.b() == 7) {
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        acknowledgePurchase(purchase);
                    }
                } else {
                    // Handle the case where the user already owns the item
                    // i.e. query the user's existing purchases and process them and acknowledge them
                    billingClient.e(n_2.a().b("inapp").a(), new l_2() {
                        @Override
                        public void a(d_2 billingResult, List<Purchase> list) {
                            if (list.size() > 0) {
                                for (Purchase purchase : list) {
                                    acknowledgePurchase(purchase);
                                }
                            }
                        }
                    });
                }
            } else {
                listener.onBillingError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void acknowledgePurchase(Purchase purchase) {
        try {
            h_2 acknowledgePurchaseParams = h_2.b()
                    .b(purchase.c()).a();
            billingClient.a(acknowledgePurchaseParams, new i_2() {
                @Override
                public void a(d_2 billingResult, String s) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void queryPurchases() {
        try {
            billingClient.e(n_2.a().b("inapp").a(), new l_2() {
                @Override
                public void a(d_2 billingResult, List<Purchase> list) {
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

    public void launchPurchaseFlow() {
        try {
            List<g_2.b_2> products = ListUtils.asList(
                    g_2.b_2.a().b(sku).c("inapp").a()
            );
            g_2 flowParams = g_2.a().b(products).a();
            billingClient.d(flowParams, new k_2() {
                @Override
                public void a(d_2 billingResult, List<f_2> skuDetailsList) {
                    try {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            f_2 skuDetails = null;
                            for (f_2 sd : skuDetailsList) {
                                if (sd.b().contains(sku)) {
                                    skuDetails = sd;
                                    break;
                                }
                            }
                            if (skuDetails == null) {
                                return;
                            }
                            List<c_2.b_2> productDetailsParamsList = ListUtils2.asList(
                                    c_2.b_2.a().b(skuDetails).a()
                            );
                            c_2 billingFlowParams = c_2.a()
                                    .b(productDetailsParamsList)
                                    .a();
                            billingClient.b(activity, billingFlowParams);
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

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public interface BillingListener {
        void onSkuOwned();
        void onBillingError();
    }
}
