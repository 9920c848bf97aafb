// Stand-in for the in-app billing library's BillingProcessor (billing service, not rebuilt): it
// answers unpaid. The catalog is empty and nothing is owned unless a test's own setStore call
// stocks it; a query of more than 20 ids fails as the store's does; purchase and subscribe end in
// onBillingError (billing unavailable); consume succeeds only for an owned product. A purchase
// the store reports arrives as an activity result for PURCHASE_FLOW_REQUEST_CODE with the
// purchase JSON and signature extras; it counts only if its signature verifies (SHA1withRSA) with
// the licence key, a base64 X.509 RSA public key, and else ends in onBillingError.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {
    public static final int PURCHASE_FLOW_REQUEST_CODE = 2061;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_ERROR_INVALID_SIGNATURE = 102;
    private static final String TAG = "BillingProcessor";
    private static final List<SkuDetails> catalog = new ArrayList<>();
    private static final Map<String, TransactionDetails> owned = new LinkedHashMap<>();

    private final IBillingHandler handler;
    private final String licenseKey;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        Log.i(TAG, "init, licence key of " + (licenseKey != null ? licenseKey.length() : 0) + " chars");
        this.handler = handler;
        this.licenseKey = licenseKey;
        new Handler(Looper.getMainLooper()).post(handler::onBillingInitialized);
    }

    /** Stocks the store: its products and the purchases it reports as owned (a test's own call). */
    public static synchronized void setStore(List<SkuDetails> products, List<TransactionDetails> purchases) {
        catalog.clear();
        catalog.addAll(products);
        owned.clear();
        for (TransactionDetails details : purchases) {
            owned.put(details.purchaseInfo.parseResponseData().productId, details);
        }
    }

    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIds) {
        return listing(productIds, false);
    }

    public List<SkuDetails> getSubscriptionListingDetails(ArrayList<String> productIds) {
        return listing(productIds, true);
    }

    private static synchronized List<SkuDetails> listing(ArrayList<String> productIds, boolean subscriptions) {
        if (productIds.size() > 20) {
            Log.w(TAG, "query of " + productIds.size() + " ids refused: at most 20");
            return null;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (SkuDetails product : catalog) {
            if (product.isSubscription == subscriptions && productIds.contains(product.productId)) {
                details.add(product);
            }
        }
        return details;
    }

    public boolean purchase(Activity activity, String productId) {
        return unpaid("purchase", productId);
    }

    public boolean subscribe(Activity activity, String productId) {
        return unpaid("subscribe", productId);
    }

    private boolean unpaid(String flow, String productId) {
        Log.i(TAG, flow + " " + productId + ": billing unavailable");
        new Handler(Looper.getMainLooper()).post(
                () -> handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
        return false;
    }

    public boolean consumePurchase(String productId) {
        synchronized (BillingProcessor.class) {
            boolean consumed = owned.remove(productId) != null;
            Log.i(TAG, "consume " + productId + ": " + consumed);
            return consumed;
        }
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        // Nothing is fetched from the store and true always comes back, while the library's
        // processor refreshes its owned-purchase cache and can return false.
        return true;
    }

    public List<String> listOwnedProducts() {
        synchronized (BillingProcessor.class) {
            return new ArrayList<>(owned.keySet());
        }
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        synchronized (BillingProcessor.class) {
            return owned.get(productId);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE || data == null) {
            return false;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode == Activity.RESULT_OK && purchaseData != null) {
            if (verified(purchaseData, signature)) {
                TransactionDetails details = new TransactionDetails(
                        new PurchaseInfo(purchaseData, signature));
                // The verified purchase is only reported and not added to owned, so
                // listOwnedProducts and consumePurchase do not see it; the library's processor
                // caches it as owned.
                handler.onProductPurchased(details.purchaseInfo.parseResponseData().productId, details);
            } else {
                Log.w(TAG, "purchase refused: its signature does not verify with the licence key");
                handler.onBillingError(BILLING_ERROR_INVALID_SIGNATURE, null);
            }
        } else {
            handler.onBillingError(data.getIntExtra("RESPONSE_CODE", resultCode), null);
        }
        return true;
    }

    private boolean verified(String purchaseData, String signature) {
        if (licenseKey == null || licenseKey.isEmpty() || signature == null) {
            return false;
        }
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT))));
            check.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    public void release() {
        // This only logs, while the library's processor unbinds from the billing service here.
        Log.i(TAG, "release");
    }
}
