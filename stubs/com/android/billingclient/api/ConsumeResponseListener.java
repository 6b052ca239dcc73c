// Stand-in for the Play Billing Library's ConsumeResponseListener (not served; no Play store here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
