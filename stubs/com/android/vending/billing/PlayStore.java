/*
 * Stand-in for Google Play's in-app billing service (the Play Store side of API version 3, item
 * type "inapp"). It is a billing service of Google Play, not part of this app, and is not rebuilt
 * here; it only answers the calls the app's IabHelper makes, for tests.
 *
 * How it is meant to be bound: under Robolectric, register an instance for the helper's bind
 * intent before the helper starts its setup, e.g.
 *
 *     Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
 *             .setPackage("com.android.vending");
 *     shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
 *             new ComponentName("com.android.vending", "InAppBillingService"), playStore);
 *
 * then idle the main looper so onServiceConnected runs. The store binder is local, so
 * IInAppBillingService.Stub.asInterface returns this object itself.
 *
 * Nothing is for sale and nothing is owned until the test says so: addProduct lists a product,
 * getBuyIntent remembers the pending purchase, and completePurchase finishes it the way the
 * purchase screen would, returning the result Intent to hand to the activity's onActivityResult.
 * Each purchase is signed with SHA1withRSA by a key pair this stand-in generates.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final KeyPair keyPair;
    private final Random random = new Random();
    private int nextRequestCode = 1;

    /** Listed products by sku, as their sku details JSON. */
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** Buy intents handed out and not yet completed: sku to {packageName, developerPayload}. */
    private final Map<String, String[]> pending = new LinkedHashMap<String, String[]>();
    /** Owned purchases by sku: {purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public PlayStore(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot generate the store's signing key", e);
        }
    }

    // ---- test hooks ----

    /** Lists a product of type "inapp" for sale. */
    public synchronized void addProduct(String sku, String title, long priceAmountMicros,
            String currencyCode) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", ITEM_TYPE_INAPP);
            details.put("title", title);
            details.put("description", title);
            details.put("price", String.format(Locale.US, "%s %.2f", currencyCode,
                    priceAmountMicros / 1000000.0));
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
            products.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Completes the purchase of sku that getBuyIntent started, as the purchase screen would: the
     * purchase becomes owned and the returned Intent is the screen's result data (to go with
     * Activity.RESULT_OK).
     */
    public synchronized Intent completePurchase(String sku) {
        String[] buy = pending.remove(sku);
        if (buy == null) {
            throw new IllegalStateException("No buy intent was asked for " + sku);
        }
        String json;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000),
                    random.nextInt(100000)));
            purchase.put("packageName", buy[0]);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            if (buy[1] != null) {
                purchase.put("developerPayload", buy[1]);
            }
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            json = purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(json);
        owned.put(sku, new String[] {json, signature});

        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", json);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        return result;
    }

    /** Skus of the purchases owned now (completed and not consumed). */
    public synchronized List<String> getOwnedSkus() {
        return new ArrayList<String>(owned.keySet());
    }

    public synchronized boolean isOwned(String sku) {
        return owned.containsKey(sku);
    }

    // ---- IInAppBillingService ----

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        Bundle response = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return response;
        }
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        // Unknown skus are left out of the list, as the Play Store does.
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject product = products.get(sku);
            if (product != null) {
                details.add(product.toString());
            }
        }
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle response = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return response;
        }
        if (!products.containsKey(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return response;
        }
        if (owned.containsKey(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return response;
        }
        Intent screen = new Intent(PURCHASE_ACTION)
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        // A request code of its own per buy intent, so no earlier PendingIntent is handed back.
        PendingIntent buyIntent = PendingIntent.getActivity(context, nextRequestCode++, screen,
                PendingIntent.FLAG_IMMUTABLE);
        pending.put(sku, new String[] {packageName, developerPayload});
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putParcelable("BUY_INTENT", buyIntent);
        return response;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle response = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return response;
        }
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            skus.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        // One page holds everything, so no INAPP_CONTINUATION_TOKEN is given.
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion != 3) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            try {
                String token = new JSONObject(entry.getValue()[0]).getString("purchaseToken");
                if (token.equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the purchase", e);
        }
    }
}
