/* Stand-in for the Play Billing Library's BillingClient: a store that answers from its catalogue
 * (catalogue.json, or the file named by system property "stubs.billing.catalogue") and sells nothing. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    /**
     * Holds only four of the library's response codes.
     */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
    }

    private static final String TAG = "PlayBilling";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Ignores the context, which the library's client keeps to reach the billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library it turns on pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Connecting until the posted setup result, which makes the client ready. */
    public void startConnection(final BillingClientStateListener listener) {
        // Always finishes with OK and never calls onBillingServiceDisconnected, whereas the
        // library can report setup failures and disconnections.
        if (connectionState != ConnectionState.CONNECTED) {
            connectionState = ConnectionState.CONNECTING;
        }
        mainHandler.post(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    /** Answers with the asked SKUs of the asked type that the catalogue holds, in the asked order. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // Answers even when the client is not connected, where the library answers
        // SERVICE_DISCONNECTED; it also rereads the catalogue on every call and throws
        // IllegalStateException on bad JSON.
        Log.i(TAG, "querySkuDetails type=" + params.skuType + " skus=" + params.skus);
        JSONArray catalogue = readCatalogue();
        final List<SkuDetails> found = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject entry = catalogue.getJSONObject(i);
                    if (sku.equals(entry.optString("productId")) && entry.optString("type").equals(params.skuType)) {
                        found.add(new SkuDetails(entry.toString()));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad billing catalogue", e);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The flow starts, and the buyer leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow sku=" + params.skuDetails.getSku());
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "The purchase was canceled without payment"), null));
        return result(BillingResponseCode.OK, "");
    }

    /** Nothing was ever paid, so nothing is owned. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        Log.i(TAG, "queryPurchases type=" + skuType);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    /** The store sold nothing, so no token is owned. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        Log.i(TAG, "consume token=" + token);
        mainHandler.post(() -> listener.onConsumeResponse(
                result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase owns token " + token), token));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static JSONArray readCatalogue() {
        String path = System.getProperty("stubs.billing.catalogue");
        try {
            byte[] bytes;
            if (path != null) {
                bytes = Files.readAllBytes(Paths.get(path));
            } else {
                try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                    bytes = in.readAllBytes();
                }
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("products");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read billing catalogue", e);
        }
    }
}
