// Stand-in for the Play Billing Library's BillingResult (not served; no Play store here). The outcome of a call: a response code.
package com.android.billingclient.api;

/**
 * Holds only a code; the library's BillingResult also carries a debug message.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
