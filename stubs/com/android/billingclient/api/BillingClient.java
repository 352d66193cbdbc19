/*
 * Stand-in for Google Play Billing's BillingClient (a billing service, not rebuilt here). No one is
 * asked to pay: a purchase exists only when a test's own call to setPurchase makes it. Launching
 * the billing flow for a product the user owns and has not consumed returns that purchase; for
 * any other product the flow ends unpaid, as a user who cancels.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** Owned, unconsumed purchases as {skuType, purchase}. */
    private static final List<Object[]> OWNED = Collections.synchronizedList(new ArrayList<>());

    /** For tests only: the user has paid for this purchase, of product type skuType. */
    public static void setPurchase(String skuType, Purchase purchase) {
        OWNED.add(new Object[]{skuType, purchase});
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase purchase : owned(params.getSkuType())) {
            if (purchase.getSku().equals(params.getSku())) {
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                return BillingResponse.OK;
            }
        }
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, owned(skuType));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        OWNED.removeIf(entry -> ((Purchase) entry[1]).getPurchaseToken().equals(purchaseToken));
        consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (OWNED) {
            for (Object[] entry : OWNED) {
                if (entry[0].equals(skuType)) {
                    purchases.add((Purchase) entry[1]);
                }
            }
        }
        return purchases;
    }
}
