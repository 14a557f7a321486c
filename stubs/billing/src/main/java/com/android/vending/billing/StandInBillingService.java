package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's side of the Play billing service (the device's Play Store app). It
 * answers unpaid unless a test calls setPaid(true):
 * - always: billing is supported and every asked SKU has details (price CHF 10.00);
 * - unpaid: getBuyIntent answers 1 (user canceled), so no purchase goes through;
 * - paid: getBuyIntent answers a PendingIntent for the store's purchase screen whose Intent carries,
 *   as extras, what that screen returns: RESPONSE_CODE 0, INAPP_PURCHASE_DATA (orderId, productId,
 *   developerPayload, purchaseToken); consumePurchase then removes that purchase.
 * A test binds it for IabHelper's intent only (the plain setComponentNameAndServiceForBindService would
 * also answer the app's spice service binding), e.g. shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 * new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
 * new ComponentName("com.android.vending", StandInBillingService.class.getName()), new StandInBillingService(app)).
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    private static boolean paid;
    private final Context context;
    private final Set<String> purchaseTokens = new HashSet<String>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add(json("productId", sku, "type", type, "title", sku, "description", "Membership " + sku,
                    "price", "CHF 10.00", "price_currency_code", "CHF", "price_amount_micros", 10000000L));
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!paid) {
            return answer(1);
        }
        String token = "stand-in-token-" + System.nanoTime();
        String purchaseData = json("orderId", "stand-in-order-" + token, "packageName", packageName, "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload,
                "purchaseToken", token);
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData);
        purchaseTokens.add(token);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseTokens.remove(purchaseToken) ? 0 : 8;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private static String json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
