// Stand-in for the Play Billing Library's PurchasesUpdatedListener (not served; no Play store here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
