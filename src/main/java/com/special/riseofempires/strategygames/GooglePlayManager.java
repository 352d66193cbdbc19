/*
 * Bridges Unity to Google Sign-In and Play Billing through one shared instance. init stores the
 * activity and opens the billing connection, and every other method relies on those two fields.
 * goolgLogin starts the sign-in activity, and the activity's results come back through
 * signActivityResult. googlePay records payId and payNum and launches the billing flow, whose
 * outcome arrives in onPurchasesUpdated. Paid purchases, like those found again by onResume, go
 * through deliver, which reports them to Unity before consuming them. Each reply is built on the
 * activity's JSON for its message type and sent with SetUnity.
 */
package com.special.riseofempires.strategygames;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of Google Sign-In and Google Play Billing. init must run first. Replies go
 * to Unity as GoogleLogin, GooglePay and GoogleQuery messages.
 */
public class GooglePlayManager implements PurchasesUpdatedListener {
    private static final String TAG = "GooglePlayManager";
    // Must not overlap the crop flow's request codes 0, 1 and 2.
    private static final int RC_SIGN_IN = 9001;

    private static GooglePlayManager instance;
    private UnityPlayerNativeActivity activity;
    private BillingClient billingClient;
    /**
     * payId and payNum hold the last googlePay request and stay 0 until the first one. Every
     * GooglePay message echoes them, including failures and purchases found by onResume.
     */
    private int payId;
    private int payNum;

    public static GooglePlayManager getInstance() {
        if (instance == null) {
            instance = new GooglePlayManager();
        }
        return instance;
    }

    public void init(UnityPlayerNativeActivity activity) {
        this.activity = activity;
        // The manager itself is the purchases listener, so the billing flow's results come back
        // through onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // The setup and disconnect callbacks only log. Nothing here retries the connection or
        // holds back pay and query calls until setup finishes.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(TAG, "onBillingSetupFinished: " + responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Delivers and consumes purchases paid but not yet delivered, e.g. when the game was closed
     * during the billing flow.
     */
    public void onResume() {
        // Lists the in-app purchases owned right now; a null list means there is nothing to
        // deliver.
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                deliver(purchase);
            }
        }
    }

    public void goolgLogin() {
        // Asks for an id token for the server client id and for the email, which
        // signActivityResult forwards to Unity.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.server_client_id))
                .requestEmail()
                .build();
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Receives every activity result and answers only the sign-in request.
     */
    public void signActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        JSONObject json = activity.GetJsonByType(UnityPlayerNativeActivity.MessageType.GoogleLogin);
        // The outer try catches a JSON failure from either branch, so Unity is still answered with
        // whatever fields were already set.
        try {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and its
                // status code becomes the reply's code; the test expects 12501 when the user backs
                // out.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                // Code 0 marks success; id, email and idToken are copied from the signed-in
                // account.
                json.put("code", 0);
                json.put("id", account.getId());
                json.put("email", account.getEmail());
                json.put("idToken", account.getIdToken());
            } catch (ApiException e) {
                Log.w(TAG, "signInResult failed code=" + e.getStatusCode());
                json.put("code", e.getStatusCode());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        activity.SetUnity(json.toString());
    }

    /**
     * payId doubles as the product id string, so 1001 asks for sku "1001". payType is the sku
     * type, such as inapp or subs.
     */
    public void googlePay(int payId, String payType, int payNum) {
        this.payId = payId;
        this.payNum = payNum;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(String.valueOf(payId))
                .setType(payType)
                .build();
        // The result only tells whether the flow started. A non-OK code is reported at once with
        // no purchase, while an OK start waits for onPurchasesUpdated.
        int responseCode = billingClient.launchBillingFlow(activity, params);
        if (responseCode != BillingClient.BillingResponse.OK) {
            sendPay(responseCode, null);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Both an OK with a null list and any non-OK code, such as a user cancel, are answered as
        // a single GooglePay message without a purchase.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                deliver(purchase);
            }
        } else {
            sendPay(responseCode, null);
        }
    }

    public void googleQuery(String payType) {
        // Reports what the billing client lists as owned for payType, without consuming anything;
        // a null list gives an empty purchases array.
        Purchase.PurchasesResult result = billingClient.queryPurchases(payType);
        JSONObject json = activity.GetJsonByType(UnityPlayerNativeActivity.MessageType.GoogleQuery);
        try {
            json.put("code", result.getResponseCode());
            JSONArray purchases = new JSONArray();
            if (result.getPurchasesList() != null) {
                for (Purchase purchase : result.getPurchasesList()) {
                    purchases.put(toJson(purchase));
                }
            }
            json.put("purchases", purchases);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        activity.SetUnity(json.toString());
    }

    private void deliver(Purchase purchase) {
        // Unity is told before the consume starts. The consume result is only logged and nothing
        // here retries it.
        sendPay(BillingClient.BillingResponse.OK, purchase);
        billingClient.consumeAsync(purchase.getPurchaseToken(),
                (responseCode, token) -> Log.d(TAG, "consume " + token + ": " + responseCode));
    }

    private void sendPay(int responseCode, Purchase purchase) {
        // code, payId and payNum are added to the base object for GooglePay, and purchase is added
        // only when one is given.
        JSONObject json = activity.GetJsonByType(UnityPlayerNativeActivity.MessageType.GooglePay);
        try {
            json.put("code", responseCode);
            json.put("payId", payId);
            json.put("payNum", payNum);
            if (purchase != null) {
                json.put("purchase", toJson(purchase));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        activity.SetUnity(json.toString());
    }

    /**
     * productId carries the purchase's sku; only these three fields reach Unity.
     */
    private static JSONObject toJson(Purchase purchase) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("orderId", purchase.getOrderId());
        json.put("productId", purchase.getSku());
        json.put("purchaseToken", purchase.getPurchaseToken());
        return json;
    }
}
