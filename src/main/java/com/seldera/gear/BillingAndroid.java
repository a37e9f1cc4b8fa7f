/*
 * Google Play implementation of Billing, built on the Play Billing Library's BillingClient. The
 * constructor connects to the store and reports readiness or an error. GetProducts caches
 * SkuDetails as ProductAndroid wrappers and publishes them, and Product.Purchase launches the
 * billing flow. Results come back through onPurchasesUpdated, which wraps each Purchase and
 * forwards completed ones to OnPurchased. GetPurchasedProducts does the same for items already
 * owned and then reports the restore count, and every event reaches native code through the base
 * class's On* relays.
 */
package com.seldera.gear;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class BillingAndroid extends Billing implements PurchasesUpdatedListener {


    /**
     * Cache from SKU to product, filled by each successful details query. Entries are only added
     * or replaced, and PurchasedProductAndroid.Product reads from it.
     */
    private final HashMap<String, ProductAndroid> products = new HashMap<>();

    /**
     * Response of the latest product-details query. It starts as OK, so IsAccountConnectedToStore
     * depends only on readiness until a query has run.
     */
    private int lastResponseCode = BillingClient.BillingResponseCode.OK;

    private Map<String, Boolean> skus = null;

    /**
     * Separate from Billing's singleton: set at the end of the constructor and cleared by Release.
     */
    private static BillingAndroid instance;

    private final Activity activity;
    private final BillingClient billingClient;
    public BillingAndroid()
    {
        activity = GearActivity.getInstance();
        // This object is the purchases listener, so every purchase result arrives in
        // onPurchasesUpdated. Pending purchases are enabled, and ProcessPurchase later filters
        // them out by state.
        billingClient = BillingClient.newBuilder(activity).
            setListener(this).
            enablePendingPurchases().
            build();


        // On setup failure the debug message is logged and posted as an error; on success OnReady
        // is posted.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                    Log.w("Gear", "Could not enable billing: " + billingResult.getDebugMessage());
                    OnError(billingResult.getDebugMessage());
                } else {
                    OnReady();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        ConnectToStore(null);

        instance = this;
    }
    /**
     * Goes through the static reference, so once Release has cleared it, a second onDestroy does
     * nothing.
     */
    @Override
    public void onDestroy() {
        if (instance != null) {
            instance.Release();
        }
    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        // On OK, each purchase is wrapped and processed, and only PURCHASED ones are forwarded.
        // USER_CANCELED with no list posts OnCanceled. Any other code is logged and posted as
        // OnError with the debug message.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                for (Purchase p : purchases) {
                    new PurchasedProductAndroid(p).ProcessPurchase(true);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                if (purchases == null) {
                    OnCanceled();
                }
                break;
            default:
                Log.w("Gear", "Purchase error: " + billingResult.getDebugMessage());
                OnError(billingResult.getDebugMessage());
        }
    }

    @Override
    public void Release() {
        instance = null;
    }

    /**
     * Sends every key of the map as an in-app SKU in one asynchronous request; the Boolean values
     * are not read here. A reply records its code in lastResponseCode. On OK it merges the details
     * into the cache and publishes every cached product, including ones from earlier queries.
     */
    @Override
    public void GetProducts(Map<String, Boolean> productsInfo) {
        this.skus = productsInfo;
        final List<String> skuList = new ArrayList<>(productsInfo.keySet());
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();

        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.build();

        billingClient.querySkuDetailsAsync(skuDetailsParams,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull final BillingResult billingResult,
                                                     @Nullable final List<SkuDetails> skuDetailsList) {
                        lastResponseCode = billingResult.getResponseCode();
                        switch (lastResponseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                for (SkuDetails sku : skuDetailsList) {
                                    products.put(sku.getSku(), new ProductAndroid(sku));
                                }
                                OnProductsUpdated(products.values().toArray(new Billing.Product[products.size()]));
                                break;
                            default:
                                Log.w("Gear", "Could not get products: " + billingResult.getDebugMessage());
                                OnError(billingResult.getDebugMessage());
                        }
                    }
                });
    }
    /**
     * Synchronous query of owned in-app items. Each PURCHASED item goes through OnPurchased, which
     * raises the shared counter, so OnRestoreCompleted after the loop includes them: two owned
     * items on a counter at 0 report 2.
     */
    @Override
    public void GetPurchasedProducts() {
        final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        switch (purchasesResult.getBillingResult().getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                for (Purchase p : purchasesResult.getPurchasesList()) {
                    new PurchasedProductAndroid(p).ProcessPurchase(true);
                }
                OnRestoreCompleted();
                break;
            default:
                Log.w("Gear", "Could not query purchases: " + purchasesResult.getBillingResult().getDebugMessage());
                OnError(purchasesResult.getBillingResult().getDebugMessage());
        }
    }

    @Override
    public Object GetInAppBillingService() {
        throw new RuntimeException("GetInAppBillingService is deprecated");
    }

    /**
     * A ready client whose last product query returned BILLING_UNAVAILABLE reports false.
     */
    @Override
    public boolean IsAccountConnectedToStore() {
        return billingClient.isReady() && lastResponseCode != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    }

    /**
     * If already connected, the listener is told of success at once and OnReady is not posted
     * again. Otherwise a new connection starts, and its result leads either to OnConnectionFailure
     * or to OnReady followed by OnConnectionSuccess. A null listener is allowed; the constructor
     * passes null.
     */
    @Override
    public void ConnectToStore(final ConnectToStoreListener listener) {
        if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                        Log.w("Gear", "Could not enable billing: " + billingResult.getDebugMessage());
                        if (listener != null)
                            listener.OnConnectionFailure();
                    } else {
                        OnReady();
                        if (listener != null)
                            listener.OnConnectionSuccess();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } else if (listener != null) {
            listener.OnConnectionSuccess();
        }
    }

    @Keep
    public Object GetBillingClient() {
        return billingClient;
    }

    @Override
    protected PurchasedProduct PurchasedProductFromCachedJson(@NonNull JSONObject purchaseRaw) {
        try {
            return new PurchasedProductAndroid(new Purchase(purchaseRaw.toString(), ""));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Read-only view of one SkuDetails; every getter delegates to it.
     */
    private final class ProductAndroid implements Product {
        private final SkuDetails skuDetails;
        public ProductAndroid(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
        }

        @Override
        public String Sku() {
            return skuDetails.getSku();
        }

        @Override
        public String Title() {
            return skuDetails.getTitle();
        }

        @Override
        public String Description() {
            return skuDetails.getDescription();
        }

        @Override
        public String Price() {
            return skuDetails.getPrice();
        }

        /**
         * Micros are millionths of the price unit, so 990000 becomes 0.99 and 4990000 becomes
         * 4.99. A negative value is returned unscaled.
         */
        @Override
        public double PriceAmount() {
            double micros = skuDetails.getPriceAmountMicros();
            return micros >= 0 ? micros / 1000000 : micros;
        }

        @Override
        public String Currency() {
            return skuDetails.getPriceCurrencyCode();
        }

        private String OriginalType() {
            return skuDetails.getType();
        }

        /**
         * INAPP maps to 1, SUBS to 16, and any other type to 0.
         */
        @Override
        public int Type() {
            switch (OriginalType()) {
                case BillingClient.SkuType.INAPP:
                    return 1;
                case BillingClient.SkuType.SUBS:
                    return 16;
            }
            return 0;
        }

        /**
         * Returns true once the flow is launched; the outcome comes later through
         * onPurchasesUpdated.
         */
        @Override
        public boolean Purchase() {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);

            return true;
        }

        @Override
        public String ToJson() {
            return skuDetails.getOriginalJson();
        }
    }

    private final class PurchasedProductAndroid implements PurchasedProduct {
        private final Purchase purchase;

        PurchasedProductAndroid(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public String Id() {
            return purchase.getOrderId();
        }

        /**
         * Looks up the first SKU in the cache, so the result is null when GetProducts has not
         * loaded that SKU.
         */
        @Override
        public Product Product() {
            return products.get(Sku());
        }

        @Override
        public String ToJson() {
            return purchase.getOriginalJson();
        }

        @Override
        public String Receipt() {
            return purchase.getPurchaseToken();
        }

        @Override
        public String ReceiptSignature() {
            return purchase.getSignature();
        }

        /**
         * Consumes the purchase by its token, asynchronously. Success is silent and failures are
         * only logged, with nothing posted to native code.
         */
        @Override
        public void Finish() {
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(Token());

            ConsumeParams consumeParams = builder.build();
            billingClient.consumeAsync(consumeParams,
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult,
                                                      @NonNull String purchaseToken) {
                            switch (billingResult.getResponseCode()) {
                                case BillingClient.BillingResponseCode.OK:

                                    break;
                                default:
                                    Log.w("Gear", "In-app consumption error: "
                                            + billingResult.getDebugMessage());
                            }
                        }
                    });
        }

        /**
         * Uses only the first SKU, or an empty string when the purchase lists none.
         */
        public String Sku() {
            return purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0);
        }

        public String Token() {
            return purchase.getPurchaseToken();
        }

        /**
         * Any state other than PURCHASED, such as pending, is dropped, and a PURCHASED call goes
         * straight to OnPurchased.
         */
        @Override
        public void ProcessPurchase(final boolean add_to_deliverables)
        {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                return;
            }
            OnPurchased(this);
        }
    }
}
