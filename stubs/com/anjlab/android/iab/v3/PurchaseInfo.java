// Stand-in for the in-app billing library's PurchaseInfo (billing service, not rebuilt): the
// store's purchase JSON and its signature.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
    }

    public ResponseData parseResponseData() {
        try {
            JSONObject json = new JSONObject(responseData);
            ResponseData data = new ResponseData();
            data.orderId = json.optString("orderId", null);
            data.packageName = json.optString("packageName", null);
            data.productId = json.optString("productId", null);
            long time = json.optLong("purchaseTime", 0);
            data.purchaseTime = time != 0 ? new Date(time) : null;
            data.purchaseState = PurchaseState.values()[json.optInt("purchaseState", 0)];
            data.purchaseToken = json.optString("purchaseToken", null);
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    public enum PurchaseState {
        PurchasedSuccessfully, Canceled, Refunded, SubscriptionExpired
    }

    /**
     * ResponseData here lacks the billing library's developerPayload and autoRenewing fields.
     */
    public static class ResponseData {
        public String orderId;
        public String packageName;
        public String productId;
        public Date purchaseTime;
        public PurchaseState purchaseState;
        public String purchaseToken;
    }
}
