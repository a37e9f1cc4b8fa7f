/*
 * An abstract store-billing layer. It picks a store subclass by reflection, keeps it as a
 * process-wide singleton, and relays store events to native code by posting each call onto the
 * next GameLoop tick. Subclasses query products and purchases, then call the protected On*
 * methods, and product lists also go synchronously to registered Java listeners. Purchase delivery
 * has two guards. One is a SharedPreferences cache per purchase identifier that records the stored
 * result and whether the reward was given. The other is an in-memory ring of the last 100
 * identifiers that stops OnPurchased from firing twice for one transaction.
 */
package com.seldera.gear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Billing {
    /**
     * Matches a run that starts with a digit and goes on through digits, dots, commas and
     * whitespace, because the nested brackets form one character class. The match can therefore
     * include thousands separators and a trailing space.
     */
    private static Pattern pricePattern = Pattern.compile("(\\d+[[\\.,\\s]\\d+]*)");

    /**
     * Capacity of the onPurchasedTracker ring. Only this many recent transaction ids are
     * remembered, so an id can pass the check again once it has been overwritten.
     */
    protected static final int NUM_TRACKED_ON_PURCHASED_CALLS = 100;

    /**
     * Returned by Instance and assigned only in Create, so it stays null until Create succeeds.
     */
    private static Billing instance;
    private boolean restoreStarted = false;
    private boolean purchaseStarted = false;
    /**
     * Counts OnPurchased calls, and OnRestoreCompleted reports its current value.
     */
    AtomicInteger restored = new AtomicInteger(0);

    protected Billing()
    {
        // Pre-fills the ring with empty strings so RegisterOnPurchasedCall can use set(index) at
        // once; set on an empty ArrayList would throw IndexOutOfBoundsException.
        onPurchasedTracker.addAll(Collections.nCopies(NUM_TRACKED_ON_PURCHASED_CALLS, ""));
    }

    public static final int GOOGLE = 0;
    public static final int AMAZON = 1;

    public interface PurchasedProduct {
        /**
         * These ints are stored under identifier:result and compared as ints on reload, so
         * changing them would misread cached entries.
         */
        enum EPurchaseResult {
            FAILURE(0),
            SUCCESS(1),
            ITEM_NOT_OWNED(2);
            private final int value;
            private EPurchaseResult(int value) {
                this.value = value;
            }
            public int asInt() { return value; }
        }

        String DATA_STORAGE_FORMAT_KEY = "gear_format";

        String Id();
        Product Product();

        String ToJson();
        String Receipt();
        String ReceiptSignature();
        void Finish();
        void ProcessPurchase(boolean add_to_deliverables);
    }
    public interface Product {
        String Sku();
        String Title();
        String Description();
        String Price();
        double PriceAmount();
        String Currency();
        int Type();

        boolean Purchase();

        String ToJson();
    }
    /**
     * Takes the first number-like run and strips its spaces. A single comma with no dot becomes
     * the decimal point, and any other comma is dropped as a thousands separator. "4,99 €" matches
     * "4,99 " and yields 4.99, "$1,234.56" yields 1234.56, and "1,234,567" has two commas and
     * yields 1234567. Text with no digit throws InvalidParameterException.
     */
    public static double extractNumericalPrice(String price)
        throws InvalidParameterException {
        final Matcher m = pricePattern.matcher(price);

        if (m.find()) {
            String priceString = m.group();

            if (priceString.contains(" ")) {
                priceString = priceString.replace(" ", "");
            }

            if (priceString.contains(",")) {
                if (!priceString.contains(".") && (priceString.length() - priceString.replace(",", "").length()) <= 1) {
                    priceString = priceString.replace(",", ".");
                } else {
                    priceString = priceString.replace(",", "");
                }
            }

            return Double.parseDouble(priceString);
        }

        throw new InvalidParameterException(price + " is not a valid parameter.");
    }

    public static Billing Instance() {
        return instance;
    }

    /**
     * Loads the subclass by name: AMAZON (1) gives com.seldera.gear.BillingAmazon, built through
     * its public no-argument constructor. A store outside 0..1 throws
     * ArrayIndexOutOfBoundsException. Reflection failures are only logged and leave instance null,
     * so null is returned and Create may be retried.
     */
    public static Billing Create(final int store) {
        if (instance != null)
            throw new RuntimeException("Already created!");

        // Indexed by store id: GOOGLE, AMAZON.
        final String[] store_names = {"Android", "Amazon"};

        try {
            Object o =
                Class.forName("com.seldera.gear.Billing" + store_names[store]).getConstructor().newInstance();
            if (o instanceof Billing)
                instance = (Billing)o;
        } catch(ClassNotFoundException e) {
            Log.w("Gear", e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.w("Gear", e.getMessage());
        } catch (InstantiationException e) {
            Log.w("Gear", e.getMessage());
        } catch (IllegalAccessException e) {
            Log.w("Gear", e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w("Gear", e.getMessage());
        } catch (InvocationTargetException e) {
            Log.w("Gear", e.getMessage());
        }

        return instance;
    }

    public abstract void GetProducts(Map<String, Boolean> products);

    public abstract void GetPurchasedProducts();

    public abstract boolean IsAccountConnectedToStore();

    public interface ConnectToStoreListener {
        void OnConnectionSuccess();

        void OnConnectionFailure();
    }

    public interface ProductsUpdateListener {
        void OnProductsUpdated(Product[] products);

        void OnProductsUpdateFailed();
    }

    public abstract void ConnectToStore(ConnectToStoreListener listener);

    public abstract void Release();

    /**
     * Notifiers copy this set under its lock and call listeners outside it, so a listener may add
     * or remove itself during a callback.
     */
    protected final HashSet<ProductsUpdateListener> productsUpdateListeners = new HashSet<>();
    public void AddProductsUpdateListener(ProductsUpdateListener listener) {
        synchronized (productsUpdateListeners) {
            productsUpdateListeners.add(listener);
        }
    }
    public void RemoveProductsUpdateListener(ProductsUpdateListener listener) {
        synchronized (productsUpdateListeners) {
            productsUpdateListeners.remove(listener);
        }
    }

    public Object GetInAppBillingService() { return null; }

    private native void nativeOnReady();
    /**
     * Each native relay below defers the native call to the next GameLoop tick instead of making
     * it on the calling thread.
     */
    protected void OnReady()
    {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnReady();
            }
        });
    }

    private native void nativeOnProductsUpdated(final Product[] products);
    /**
     * Native code gets the array on a later tick, while Java listeners are called right away on
     * the caller's thread.
     */
    protected void OnProductsUpdated(final Product[] products)
    {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnProductsUpdated(products);
            }
        });
        final HashSet<ProductsUpdateListener> listeners;
        synchronized (productsUpdateListeners) {
            if (productsUpdateListeners.isEmpty()) {
                return;
            }
            listeners = new HashSet<>(productsUpdateListeners);
        }
        for (ProductsUpdateListener listener : listeners) {
            listener.OnProductsUpdated(products);
        }
    }

    private native void nativeOnRestoreCompleted(final int restored);
    /**
     * Reads the counter now, so purchases counted after this call but before the tick are left
     * out.
     */
    protected void OnRestoreCompleted()
    {
        final int finalRestored = restored.get();
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnRestoreCompleted(finalRestored);
            }
        });
    }

    private native void nativeOnPurchasedProductsUpdated(final PurchasedProduct[] products);
    protected void OnPurchasedProductsUpdated(final PurchasedProduct[] products)
    {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchasedProductsUpdated(products);
            }
        });
    }

    /**
     * Only Java listeners hear of the failure; no native call is posted.
     */
    protected void OnProductsUpdateFailed()
    {
        final HashSet<ProductsUpdateListener> listeners;
        synchronized (productsUpdateListeners) {
            if (productsUpdateListeners.isEmpty()) {
                return;
            }
            listeners = new HashSet<>(productsUpdateListeners);
        }
        for (ProductsUpdateListener listener : listeners) {
            listener.OnProductsUpdateFailed();
        }
    }

    private native void nativeOnPurchased(final PurchasedProduct product);
    /**
     * Counts first, so a following OnRestoreCompleted includes this purchase.
     */
    protected void OnPurchased(final PurchasedProduct product)
    {
        restored.getAndIncrement();
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnPurchased(product);
            }
        });
    }
    private native void nativeOnCanceled();
    protected void OnCanceled()
    {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnCanceled();
            }
        });
    }

    private native void nativeOnError(final String error);
    protected void OnError(final String error)
    {
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                nativeOnError(error);
            }
        });
    }

    /*! Avoids multiple transactions giving out several rewards for the same in-app. */
    protected final ArrayList<String> onPurchasedTracker = new ArrayList<>(NUM_TRACKED_ON_PURCHASED_CALLS);
    protected int onPurchasedCnt = 0;
    protected boolean OnPurchasedWasAlreadyCalled(final String txId)
    {
        synchronized (onPurchasedTracker) {
            return onPurchasedTracker.contains(txId);
        }
    }

    /**
     * Overwrites the oldest slot. With the counter at 99, the id goes to slot 99 and the counter
     * wraps to 0, so the 101st id replaces the first.
     */
    protected void RegisterOnPurchasedCall(final String txId)
    {
        synchronized (onPurchasedTracker) {
            onPurchasedTracker.set(onPurchasedCnt++, txId);
            if (onPurchasedCnt >= NUM_TRACKED_ON_PURCHASED_CALLS) {
                onPurchasedCnt -= NUM_TRACKED_ON_PURCHASED_CALLS;
            }
        }
    }

    abstract protected PurchasedProduct PurchasedProductFromCachedJson(@NonNull JSONObject purchases);

    /**
     * Requires GearActivity.getInstance() to be non-null. Callers lock on the returned object,
     * which works because Android returns the same SharedPreferences instance for one name within
     * a process.
     */
    protected SharedPreferences GetInAppCache() {
        final Activity activity = GearActivity.getInstance();
        return activity.getSharedPreferences(activity.getPackageName() + ".InApps", Context.MODE_PRIVATE);
    }

    /**
     * Each identifier has three keys: the description JSON under the bare id, the EPurchaseResult
     * int under id:result, and a delivered flag under id:given. Every parsable bare entry is
     * replayed with ProcessPurchase(false), and unparsable ones are skipped. Entries are removed
     * after the scan only when their result is not FAILURE and their flag is true.
     */
    protected void ProcessPersistedPurchases() {
        final List<String> persistedPurchasesToCleanup = new LinkedList<>();
        final SharedPreferences preferences = GetInAppCache();
        synchronized (preferences) {
            final Map<String, ?> allPurchases = preferences.getAll();
            for (final String key : allPurchases.keySet()) {
                if (key.endsWith(":result") || key.endsWith(":given")) {
                    continue;
                }

                final Object persistedPurchase = allPurchases.get(key);
                if (persistedPurchase instanceof String) {
                    final JSONObject serializedPurchase;
                    try {
                        serializedPurchase = new JSONObject((String) persistedPurchase);
                    } catch (JSONException e) {
                        continue;
                    }
                    PurchasedProduct purchase = PurchasedProductFromCachedJson(serializedPurchase);
                    purchase.ProcessPurchase(false);
                }
                final Object result = allPurchases.get(key + ":result");
                final Object given = allPurchases.get(key + ":given");
                // An entry missing either typed flag, never given, or still FAILURE stays cached
                // for the next replay.
                if (result instanceof Integer && given instanceof Boolean) {
                    if (((Integer) result).intValue() != Billing.PurchasedProduct.EPurchaseResult.FAILURE.asInt() &&
                            (Boolean) given) {
                        persistedPurchasesToCleanup.add(key);
                    }
                }
            }
            for (final String key : persistedPurchasesToCleanup) {
                ClearPersistedPurchases(key);
            }
        }
    }

    protected void ClearPersistedPurchases(final String key) {
        final SharedPreferences preferences = GetInAppCache();
        synchronized (preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove("" + key);
            editor.remove(key + ":result");
            editor.remove(key + ":given");
            editor.apply();
        }
    }

    /**
     * Only the first description for an identifier is kept.
     */
    protected void PersistPurchase(final String identifier, final String description) {
        final SharedPreferences preferences = GetInAppCache();
        synchronized (preferences) {
            if (!preferences.contains(identifier)) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString(identifier, description);
                editor.apply();
            }
        }
    }

    //Returns false if consumption should be skipped
    protected boolean PersistPurchaseConsumption(final String identifier, final String description, @NonNull final PurchasedProduct.EPurchaseResult purchaseResult) {
        boolean rv = false;
        final SharedPreferences preferences = GetInAppCache();
        synchronized (preferences) {
            SharedPreferences.Editor editor = null;
            // The first non-FAILURE result sticks, and a missing entry reads as FAILURE. So stored
            // FAILURE with a new SUCCESS writes 1, while stored SUCCESS with a new ITEM_NOT_OWNED
            // keeps 1.
            if (preferences.getInt(identifier + ":result", PurchasedProduct.EPurchaseResult.FAILURE.asInt()) == PurchasedProduct.EPurchaseResult.FAILURE.asInt() &&
                    purchaseResult != PurchasedProduct.EPurchaseResult.FAILURE) {
                editor = preferences.edit();
                editor.putInt(identifier + ":result", purchaseResult.asInt());
            }
            if (!preferences.contains(identifier)) {
                if (editor == null) {
                    editor = preferences.edit();
                }
                editor.putString(identifier, description);
            }
            if (editor != null) {
                editor.apply();
            }
            // Read after apply, which updates in-memory values at once. The result is true only
            // when the purchase is not ITEM_NOT_OWNED and id:given is unset.
            rv = purchaseResult != PurchasedProduct.EPurchaseResult.ITEM_NOT_OWNED && !preferences.getBoolean(identifier + ":given", false);
        }
        return rv;
    }

    /**
     * Marks the reward delivered. A second call for the same identifier fails the JUnit assertion
     * before writing.
     */
    protected void PersistPurchaseCompletion(final String identifier) {
        final SharedPreferences preferences = GetInAppCache();
        synchronized (preferences) {
            Assert.assertFalse("Points given twice?", preferences.getBoolean(identifier + ":given", false));
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(identifier + ":given", true);
            editor.apply();
        }
    }

    /**
     * Checks the persistent state first, then the ring. The check and the register run under one
     * lock, which the helpers re-enter, so two threads cannot both pass for one identifier.
     */
    protected void ConsumePurchaseIfNeeded(@NonNull final PurchasedProduct purchase, final String identifier, final String description, final PurchasedProduct.EPurchaseResult result) {
        if (PersistPurchaseConsumption(identifier, description, result)) {
            synchronized (onPurchasedTracker) {
                if (OnPurchasedWasAlreadyCalled(identifier))
                    return;

                RegisterOnPurchasedCall(identifier);

                OnPurchased(purchase);
            }
        }
    }

    /**
     * Empty lifecycle hooks, so a subclass overrides only what it needs.
     */
    public void onCreate(final Bundle savedInstanceState) {

    }
    public void onResume() {

    }
    public void onPause() {

    }
    public void onDestroy() {
    }
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
