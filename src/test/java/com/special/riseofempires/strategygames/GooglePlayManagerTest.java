/*
 * Tests GooglePlayManager through the activity's Unity entry points, reading the replies as
 * GoogleLogin, GooglePay and GoogleQuery messages. Sign-in results are fed back with
 * receiveResult. Purchases are put in place with BillingClient.setPurchase before paying, resuming
 * or querying, and the purchase helper builds each one from its JSON.
 */
package com.special.riseofempires.strategygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GooglePlayManagerTest extends AppTest {

    @Test
    public void loginAnswersWithTheSignedInAccount() throws Exception {
        activity.GoogleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in result carries id, email and idToken as extras, which the reply must echo.
        Intent account = new Intent().putExtra("id", "1170").putExtra("email", "lord@example.org").putExtra("idToken", "eyJ.x.y");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account);

        JSONObject login = received("GoogleLogin").get(0);
        assertEquals(0, login.getInt("code"));
        assertEquals("1170", login.getString("id"));
        assertEquals("lord@example.org", login.getString("email"));
        assertEquals("eyJ.x.y", login.getString("idToken"));
    }

    @Test
    public void cancelledLoginAnswersItsCodeAndOtherResultsAreIgnored() throws Exception {
        activity.GoogleLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A result under another request code must not produce a GoogleLogin message.
        activity.onActivityResult(signIn.requestCode + 1, Activity.RESULT_OK, new Intent().putExtra("id", "1"));
        assertEquals(0, received("GoogleLogin").size());

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in answers code 12501 rather than 0.
        assertEquals(12501, received("GoogleLogin").get(0).getInt("code"));
    }

    @Test
    public void payAnswersUnpaidWithoutAPurchase() throws Exception {
        // With no purchase set, paying answers USER_CANCELED and still echoes payId 1001 and
        // payNum 3, with no purchase field.
        activity.Pay("1001", "inapp", 3);
        JSONObject pay = received("GooglePay").get(0);
        assertEquals(BillingClient.BillingResponse.USER_CANCELED, pay.getInt("code"));
        assertEquals(1001, pay.getInt("payId"));
        assertEquals(3, pay.getInt("payNum"));
        assertFalse(pay.has("purchase"));
    }

    @Test
    public void paidPurchaseIsDeliveredAndConsumed() throws Exception {
        // Once set, the purchase comes out of the billing flow and is delivered with code 0.
        BillingClient.setPurchase("inapp", purchase("GPA.1", "1002", "token-1002"));
        activity.Pay("1002", "inapp", 1);
        JSONObject pay = received("GooglePay").get(0);
        assertEquals(0, pay.getInt("code"));
        assertEquals("GPA.1", pay.getJSONObject("purchase").getString("orderId"));
        assertEquals("token-1002", pay.getJSONObject("purchase").getString("purchaseToken"));

        // Delivery consumes the purchase, so a later inapp query lists none.
        activity.QueryPay("inapp");
        assertEquals(0, received("GoogleQuery").get(0).getJSONArray("purchases").length());
    }

    @Test
    public void resumeDeliversPurchasesNotYetDelivered() throws Exception {
        BillingClient.setPurchase("inapp", purchase("GPA.2", "1003", "token-1003"));
        // onResume alone delivers an owned purchase, without any pay call.
        activity.onResume();
        assertEquals("token-1003", received("GooglePay").get(0).getJSONObject("purchase").getString("purchaseToken"));
    }

    @Test
    public void queryListsOwnedPurchasesOfThatType() throws Exception {
        // A subs purchase shows up for a subs query but not for an inapp one, so each query keeps
        // to its type.
        BillingClient.setPurchase("subs", purchase("GPA.3", "2001", "token-2001"));
        activity.QueryPay("subs");
        JSONObject query = received("GoogleQuery").get(0);
        assertEquals(0, query.getInt("code"));
        assertEquals("2001", query.getJSONArray("purchases").getJSONObject(0).getString("productId"));
        activity.QueryPay("inapp");
        assertEquals(0, received("GoogleQuery").get(1).getJSONArray("purchases").length());
    }

    private static Purchase purchase(String orderId, String productId, String token) throws Exception {
        // Built from JSON holding orderId, productId and purchaseToken, the three fields the
        // manager reports.
        return new Purchase(new JSONObject().put("orderId", orderId).put("productId", productId)
                .put("purchaseToken", token).toString(), "");
    }
}
