package com.galreto.android.titans.payments;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of an "inapp" item as Google Play reports it: the signed purchase JSON and its
 * signature, kept verbatim for the payment treasurer.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.orderId = json.optString("orderId");
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:inapp):" + originalJson;
    }
}
