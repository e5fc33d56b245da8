/*
 * Parses one product's store-listing JSON into fields once, at construction, and keeps the raw
 * string for toString. getPriceAmount turns the stored integer micros into a double in currency
 * units.
 */
package com.galreto.android.titans.payments;

import org.json.JSONException;
import org.json.JSONObject;

/** The store listing of one product, as returned in getSkuDetails' DETAILS_LIST. */
public class SkuDetails {

    private final String json;
    private final String sku;
    private final String type;
    private final String title;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.json = json;
        this.sku = object.optString("productId");
        // A listing without "type" counts as IabHelper.ITEM_TYPE_INAPP. Other absent fields become
        // "" or 0 through optString and optLong, so only JSON that fails to parse makes the
        // constructor throw.
        this.type = object.optString("type", IabHelper.ITEM_TYPE_INAPP);
        this.title = object.optString("title");
        this.priceAmountMicros = object.optLong("price_amount_micros");
        this.priceCurrencyCode = object.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The price in units of the currency (price_amount_micros / 1,000,000). */
    public double getPriceAmount() {
        // The double literal keeps the fraction: 4990000 micros gives 4.99, where integer division
        // by 1000000 would give 4.
        return priceAmountMicros / 1000000.0;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
