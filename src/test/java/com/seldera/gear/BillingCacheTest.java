/*
 * Exercises, directly on the shared Billing instance, its persisted purchase cache and its record
 * of order ids. The first test traces which consumption results are kept and what
 * ProcessPersistedPurchases leaves behind. The second sends one purchase twice and checks it is
 * delivered once, then fills the id record to show that only the last 100 ids count.
 */
package com.seldera.gear;

import static com.seldera.gear.Billing.PurchasedProduct.EPurchaseResult.FAILURE;
import static com.seldera.gear.Billing.PurchasedProduct.EPurchaseResult.ITEM_NOT_OWNED;
import static com.seldera.gear.Billing.PurchasedProduct.EPurchaseResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.seldera.dating.AppTestBase;

import java.lang.reflect.Proxy;
import java.util.Set;

import org.junit.Test;

public class BillingCacheTest extends AppTestBase {
    @Test
    public void purchaseCacheKeepsTheFirstNonFailureResultAndClearsOnlyGivenOnes() throws Exception {
        Billing billing = Billing.Instance();
        SharedPreferences cache = billing.GetInAppCache();
        // FAILURE is stored yet later replaced: SUCCESS is accepted, ITEM_NOT_OWNED is then
        // refused, and done:result still holds SUCCESS.
        assertTrue(billing.PersistPurchaseConsumption("done", "{}", FAILURE));
        assertTrue(billing.PersistPurchaseConsumption("done", "{}", SUCCESS));
        assertFalse(billing.PersistPurchaseConsumption("done", "{}", ITEM_NOT_OWNED));
        assertEquals(SUCCESS.asInt(), cache.getInt("done:result", -1));
        billing.PersistPurchaseCompletion("done");
        // Once completed, even a SUCCESS for the same id is refused.
        assertFalse(billing.PersistPurchaseConsumption("done", "{}", SUCCESS));

        cache.edit().clear().apply();
        String purchase = "{\"orderId\":\"%s\",\"productId\":\"coins_small\",\"purchaseToken\":\"t\",\"purchaseState\":1}";
        billing.PersistPurchaseConsumption("done", String.format(purchase, "done"), SUCCESS);
        billing.PersistPurchaseCompletion("done");
        billing.PersistPurchaseConsumption("failed", String.format(purchase, "failed"), FAILURE);
        billing.PersistPurchaseCompletion("failed");
        billing.PersistPurchaseConsumption("open", String.format(purchase, "open"), SUCCESS);
        // Afterwards only the failed purchase, with its :given key, and the uncompleted open one,
        // with its :result key, remain; the completed success leaves no key.
        billing.ProcessPersistedPurchases();
        assertEquals(Set.of("failed", "failed:given", "open", "open:result"), cache.getAll().keySet());
        awaitNative("purchased", 3);
    }

    @Test
    public void purchaseIsDeliveredOnceWhileItsIdIsAmongTheLast100() throws Exception {
        Billing billing = Billing.Instance();
        // A proxy answering null for every method is enough, as only identity is compared.
        Billing.PurchasedProduct purchase = (Billing.PurchasedProduct) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Billing.PurchasedProduct.class}, (proxy, method, args) -> null);
        billing.ConsumePurchaseIfNeeded(purchase, "GPA.1", "{}", SUCCESS);
        billing.ConsumePurchaseIfNeeded(purchase, "GPA.1", "{}", SUCCESS);
        assertSame(purchase, awaitNative("purchased")[0]);
        settle();
        assertEquals(1, nativeCalls("purchased").size());

        // Adds GPA.2 to GPA.100, so together with GPA.1 the record holds 100 ids; GPA.101 then
        // pushes out GPA.1 but not GPA.2.
        for (int i = 1; i < 100; i++) {
            billing.RegisterOnPurchasedCall("GPA." + (i + 1));
        }
        assertTrue(billing.OnPurchasedWasAlreadyCalled("GPA.1"));
        billing.RegisterOnPurchasedCall("GPA.101");
        assertFalse(billing.OnPurchasedWasAlreadyCalled("GPA.1"));
        assertTrue(billing.OnPurchasedWasAlreadyCalled("GPA.2"));
    }
}
