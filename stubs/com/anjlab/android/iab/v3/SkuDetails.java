// Stand-in for the in-app billing library's SkuDetails (billing service, not rebuilt): a product
// of the store's catalog, read from the store's product JSON.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final String productId;
    public final String title;
    public final String description;
    public final boolean isSubscription;
    public final String currency;
    public final Double priceValue;
    public final long priceLong;
    public final String priceText;

    public SkuDetails(JSONObject source) throws JSONException {
        productId = source.getString("productId");
        title = source.optString("title");
        description = source.optString("description");
        isSubscription = "subs".equals(source.optString("type"));
        currency = source.optString("price_currency_code");
        priceLong = source.optLong("price_amount_micros");
        priceValue = priceLong / 1000000d;
        priceText = source.optString("price");
    }
}
