/*
 * Stand-in for Google Play Billing's BillingClientStateListener (see BillingClient in this folder).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
    void onBillingServiceDisconnected();
}
