package com.galreto.android.titans.payments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What IabHelper.queryInventory found: the owned purchases and the sku details asked for. */
public class Inventory {

    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    List<String> getOwnedSkus() {
        return new ArrayList<String>(purchases.keySet());
    }

    /** Every owned purchase, in the order Google Play listed them. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases.values());
    }

    /** The details of sku, or null when they were not asked for or the store does not list it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
