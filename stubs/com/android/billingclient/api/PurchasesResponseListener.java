// Stand-in for the Play Billing Library's PurchasesResponseListener (not served; no Play store here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
