/*
 * Drives store flows through the activity and the stub billing client. It covers Google sign-in
 * with an OK and then a cancelled result, and a product query whose prices are read back through
 * the activity. It also covers a purchase the stub cancels, a restore that finds nothing, and a
 * purchase pushed into BillingAndroid by hand, which must be delivered once with its token and
 * signature as receipt.
 */
package com.seldera.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.seldera.gear.Billing;
import com.seldera.gear.BillingAndroid;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class StoreTest extends AppTestBase {
    /**
     * Map.of has no fixed iteration order, so products may come back in either order.
     */
    private static final Map<String, Boolean> SKUS = Map.of("coins_small", true, "coins_large", true);

    /**
     * Checks that logIntoGooglePlay started the sign-in action for a result under the activity's
     * request code, then hands the given result code and data back as that request's answer.
     */
    private void signIn(int resultCode, Intent data) {
        activity.logIntoGooglePlay();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(DSMainActivity.GOOGLE_SIGN_IN_RESPONSE, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void googlePlaySignInRequestsProductsAndReportsTheLoginOnceTheyArrive() throws Exception {
        signIn(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "ann@example.com"));
        assertEquals(true, awaitNative("requestProducts")[0]);
        settle();
        // Until GetProducts is called, the test expects no googlePlayLogin call, even after
        // settling.
        assertTrue(nativeCalls("googlePlayLogin").isEmpty());
        Billing.Instance().GetProducts(SKUS);
        assertEquals(true, awaitNative("googlePlayLogin")[0]);
        signIn(Activity.RESULT_CANCELED, null);
        // A cancelled sign-in must give a second requestProducts entry and a second
        // googlePlayLogin entry, each holding false at index 2.
        assertEquals(false, awaitNative("requestProducts", 2).get(1)[2]);
        assertEquals(false, awaitNative("googlePlayLogin", 2).get(1)[2]);
    }

    @Test
    public void storeSellsTheCatalogueAndDeliversAPaidPurchaseOnceWithItsReceipt() throws Exception {
        awaitNative("storeReady");
        assertTrue(activity.isAccountConnectedToStore());
        Billing.Instance().GetProducts(SKUS);
        Billing.Product[] products = (Billing.Product[]) awaitNative("products")[0];
        assertEquals(2, products.length);
        // Picked by SKU, because the order follows the unordered SKUS map.
        Billing.Product small = products[products[0].Sku().equals("coins_small") ? 0 : 1];
        assertEquals("$0.99", activity.getProductPrice(small));
        assertEquals(0.99, activity.getProductPriceAmount(small), 1e-9);
        assertEquals("USD", activity.getProductCurrency(small));

        // The stub's billing flow always answers USER_CANCELED and its queryPurchases returns an
        // empty list, so nothing is delivered and the restore reports 0.
        assertTrue(small.Purchase());
        awaitNative("canceled");
        Billing.Instance().GetPurchasedProducts();
        assertEquals(0, awaitNative("restored")[0]);
        assertTrue(nativeCalls("purchased").isEmpty());

        // The stub never sells, so a purchase is pushed into onPurchasesUpdated directly;
        // purchaseState 1 reads as PURCHASED in the stub Purchase.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_small\",\"purchaseToken\":\"tok\",\"purchaseState\":1}";
        ((BillingAndroid) Billing.Instance()).onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(new Purchase(json, "sig")));
        Billing.PurchasedProduct bought = (Billing.PurchasedProduct) awaitNative("purchased")[0];
        settle();
        assertEquals(1, nativeCalls("purchased").size());
        assertSame(small, bought.Product());
        assertEquals("tok", activity.getPurchasedProductReceipt(bought));
        assertEquals("sig", activity.getPurchasedProductReceiptSignature(bought));
    }

    @Test
    public void extractNumericalPriceReadsDecimalCommasAndThousandsSeparators() {
        // A comma is a decimal point in 4,99 but a thousands separator in 1,234.56 and 1,234,567,
        // and "free" throws.
        assertEquals(4.99, Billing.extractNumericalPrice("4,99 €"), 1e-9);
        assertEquals(1234.56, Billing.extractNumericalPrice("$1,234.56"), 1e-9);
        assertEquals(1234567, Billing.extractNumericalPrice("1,234,567"), 1e-9);
        assertEquals(1234.5, Billing.extractNumericalPrice("1 234,50 zł"), 1e-9);
        assertThrows(InvalidParameterException.class, () -> Billing.extractNumericalPrice("free"));
    }
}
