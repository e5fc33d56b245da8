/*
 * Stand-in for Google Play services' HitBuilders (analytics service, not rebuilt): builders of the
 * hit maps that Tracker.send takes. Keys and values:
 *   "&t"  hit type: "transaction" (TransactionBuilder) or "item" (ItemBuilder)
 *   "&ti" transaction id          "&ta" affiliation           "&tr" revenue
 *   "&in" item name               "&ic" item SKU              "&iv" item category
 *   "&ip" item price              "&iq" item quantity         "&cu" currency code
 * Numbers are written with String.valueOf (revenue 0.99 gives "0.99", quantity 1 gives "1").
 * A setter given null leaves its key out.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class TransactionBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public TransactionBuilder() {
            map.put("&t", "transaction");
        }

        public TransactionBuilder setTransactionId(String id) {
            put(map, "&ti", id);
            return this;
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            put(map, "&ta", affiliation);
            return this;
        }

        public TransactionBuilder setRevenue(double revenue) {
            put(map, "&tr", String.valueOf(revenue));
            return this;
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            put(map, "&cu", currencyCode);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class ItemBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public ItemBuilder() {
            map.put("&t", "item");
        }

        public ItemBuilder setTransactionId(String id) {
            put(map, "&ti", id);
            return this;
        }

        public ItemBuilder setName(String name) {
            put(map, "&in", name);
            return this;
        }

        public ItemBuilder setSku(String sku) {
            put(map, "&ic", sku);
            return this;
        }

        public ItemBuilder setCategory(String category) {
            put(map, "&iv", category);
            return this;
        }

        public ItemBuilder setPrice(double price) {
            put(map, "&ip", String.valueOf(price));
            return this;
        }

        public ItemBuilder setQuantity(long quantity) {
            put(map, "&iq", String.valueOf(quantity));
            return this;
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            put(map, "&cu", currencyCode);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
