/* Stand-in for the Play Billing Library's Purchase: reads the purchase's JSON. Its purchaseState
 * holds a PurchaseState value (1 PURCHASED, 2 PENDING). */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String json, String signature) throws JSONException {
        this.originalJson = json;
        this.signature = signature;
        this.json = new JSONObject(json);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /** The "productIds" array, or the single "productId" when there is no array. */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * Returns the raw JSON number, 0 if absent, whereas the library maps a raw 4 to PENDING and
     * every other value to PURCHASED.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        /**
         * Package-private here; the library's constructor is public.
         */
        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
