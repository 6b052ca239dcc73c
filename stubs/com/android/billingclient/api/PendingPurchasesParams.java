// Stand-in for the Play Billing Library's PendingPurchasesParams (not served; no Play store here). Which pending purchases the app accepts.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        /**
         * Builds whether or not enableOneTimeProducts was called; the library's builder throws
         * without it.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
