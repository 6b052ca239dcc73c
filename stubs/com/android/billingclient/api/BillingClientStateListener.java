// Stand-in for the Play Billing Library's BillingClientStateListener (not served; no Play store here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
