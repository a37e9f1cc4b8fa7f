/*
 * Base for Robolectric tests of DSMainActivity that replaces the native methods of the activity,
 * Billing, Facebook, RemoteNotificationsHandler and Video with shadows appending to one static
 * call log. Each entry holds the name, the calling thread's name, then the arguments. awaitNative
 * pumps the main looper until enough entries of a name arrive, and settle gives work on other
 * threads time to post to it. startActivity runs before every test: it clears the log and static
 * state, holds the game loop's first tick on a latch while the activity is built, captures the
 * splash view, then releases the loop.
 */
package com.seldera.dating;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.seldera.gear.Billing;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts DSMainActivity as Robolectric does and watches native code: the shadows below record
 * every native call with the thread it came on, as {name, thread, arguments...}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.MainNatives.class, AppTestBase.BillingNatives.class, AppTestBase.FacebookNatives.class,
        AppTestBase.PushNatives.class, AppTestBase.VideoNatives.class})
public abstract class AppTestBase {
    // A CopyOnWriteArrayList, because shadows append from the main looper and from game or SDK
    // threads while the test thread iterates it in nativeCalls.
    protected static final List<Object[]> calls = new CopyOnWriteArrayList<>();
    // Returned by the shadowed nativeAreCheatsEnabled; tests set it to true, and startActivity
    // puts it back to false.
    protected static boolean cheats = false;

    protected ActivityController<DSMainActivity> controller;
    protected DSMainActivity activity;
    /** What the root held over the game view before the game loop's first frame. */
    protected View splashBeforeFirstFrame;

    protected static void record(String name, Object... args) {
        // For example, record("connection", true) on the main thread stores {"connection", "main",
        // true}, so readers take arguments from index 2 on.
        List<Object> call = new ArrayList<>(Arrays.asList(name, Thread.currentThread().getName()));
        call.addAll(Arrays.asList(args));
        calls.add(call.toArray());
    }

    protected static List<Object[]> nativeCalls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /** Runs the main looper until native code has had `count` calls of that name; returns them. */
    protected static List<Object[]> awaitNative(String name, int count) throws InterruptedException {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds, ending early once
        // count entries exist.
        for (int i = 0; i < 500 && nativeCalls(name).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<Object[]> found = nativeCalls(name);
        if (found.size() < count) {
            // The message gives the count that did arrive, e.g. one videoInitialized when two were
            // awaited.
            throw new AssertionError("native code did not get " + count + " " + name + ", only " + found.size());
        }
        return found;
    }

    /** The arguments of the first native call of that name, once it has come. */
    protected static Object[] awaitNative(String name) throws InterruptedException {
        Object[] call = awaitNative(name, 1).get(0);
        // Dropping the name and thread makes index 0 the first argument.
        return Arrays.copyOfRange(call, 2, call.length);
    }

    /** Lets the game loop run a frame and the main looper run what it posted. */
    protected static void settle() throws InterruptedException {
        // Five rounds of a 20 ms sleep followed by idling, so tasks posted from other threads
        // during each sleep run on the main looper.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void startActivity() throws Exception {
        // Running one frame drains tasks an earlier test left on the static game loop, so they do
        // not run during this test.
        new GameLoop().FrameStart(); // what an earlier test left queued
        calls.clear();
        cheats = false;
        // Billing keeps a static instance; clearing it makes this activity set up its own instead
        // of reusing the previous test's.
        Field billing = Billing.class.getDeclaredField("instance");
        billing.setAccessible(true);
        billing.set(null, null);
        CountDownLatch firstFrame = new CountDownLatch(1);
        // This task blocks the first tick until the latch opens, so the root's child at index 1 is
        // still what was shown before the first frame when it is read.
        GameLoop.RunOnNextTick(() -> {
            try { firstFrame.await(); } catch (InterruptedException ignored) {}
        });
        controller = Robolectric.buildActivity(DSMainActivity.class).setup();
        activity = controller.get();
        splashBeforeFirstFrame = GearActivity.getRoot().getChildAt(1);
        // Opened only after the splash is captured, which lets the game loop go on.
        firstFrame.countDown();
    }

    @After
    public void closeActivity() {
        // controller stays null if setup threw in startActivity.
        if (controller != null) {
            controller.close();
        }
    }

    @Implements(DSMainActivity.class)
    public static class MainNatives extends ShadowActivity {
        /**
         * Tests switch what the activity sees as the cheats setting through the static flag.
         */
        @Implementation protected boolean nativeAreCheatsEnabled() { return cheats; }
        @Implementation protected void nativeOnMainActivityCreated(AdSystem adSystem) { record("created", adSystem); }
        @Implementation protected void nativeOnMainActivityDestroyed() { record("destroyed"); }
        @Implementation protected void nativeOnResume() { record("resume"); }
        @Implementation protected void nativeOnPause() { record("pause"); }
        @Implementation protected void nativeOnExitButtonPressed() { record("exit"); }
        @Implementation protected void nativeDialogClicked(int buttonIndex) { record("dialogClicked", buttonIndex); }
        @Implementation protected void nativeRequestProducts(boolean connectedAccount) { record("requestProducts", connectedAccount); }
        @Implementation protected void nativeOnGooglePlayLoginResult(boolean success) { record("googlePlayLogin", success); }
        @Implementation protected void nativeSetConnectionStatus(boolean isConnected) { record("connection", isConnected); }
    }

    @Implements(Billing.class)
    public static class BillingNatives {
        @Implementation protected void nativeOnReady() { record("storeReady"); }
        /**
         * The cast keeps the product array as one recorded argument instead of spreading it as
         * varargs.
         */
        @Implementation protected void nativeOnProductsUpdated(Billing.Product[] products) { record("products", (Object) products); }
        @Implementation protected void nativeOnRestoreCompleted(int restored) { record("restored", restored); }
        @Implementation protected void nativeOnPurchased(Billing.PurchasedProduct product) { record("purchased", product); }
        @Implementation protected void nativeOnCanceled() { record("canceled"); }
        @Implementation protected void nativeOnError(String error) { record("storeError", error); }
    }

    @Implements(Facebook.class)
    public static class FacebookNatives {
        @Implementation protected void nativeOnFBLoggedIn() { record("fbLoggedIn"); }
        @Implementation protected void nativeOnFBLoggedOut() { record("fbLoggedOut"); }
        @Implementation protected void nativeOnPlayerNameReceived(String playerName) { record("playerName", playerName); }
        @Implementation protected void nativeFriendListResponse(String friendList) { record("friends", friendList); }
        /**
         * A byte[] is not an Object[], so pixels is recorded as one argument.
         */
        @Implementation protected void nativeFBAvatarResponse(byte[] pixels, int width, int height, String id) { record("avatar", pixels, width, height, id); }
        @Implementation protected void nativeProcessIceSenders(String[] senders) { record("iceSenders", (Object) senders); }
        @Implementation protected void nativeOnSendIceSuccess(String recipientID) { record("iceSent", recipientID); }
    }

    @Implements(RemoteNotificationsHandler.class)
    public static class PushNatives {
        @Implementation protected void nativeOnTokenGenerated(String token) { record("token", token); }
    }

    @Implements(Video.class)
    public static class VideoNatives {
        @Implementation protected void nativeOnVideoProviderInitialized(EProviders provider) { record("videoInitialized", provider); }
        @Implementation protected void nativeOnVideoLoad(EProviders provider, AdUnitId id) { record("videoLoad", provider, id); }
        @Implementation protected void nativeOnVideoLoadFailed(EProviders provider, AdUnitId id) { record("videoLoadFailed", provider, id); }
        @Implementation protected void nativeOnVideoOpen(EProviders provider, AdUnitId id) { record("videoOpen", provider, id); }
        @Implementation protected void nativeOnVideoOpenFailed(EProviders provider, AdUnitId id) { record("videoOpenFailed", provider, id); }
        @Implementation protected void nativeOnVideoClose(EProviders provider, AdUnitId id) { record("videoClose", provider, id); }
        /**
         * The extra JSON is not recorded, so tests compare only the other four arguments.
         */
        @Implementation protected void nativeOnVideoReward(EProviders provider, String currency, float amount, AdUnitId id, JSONObject extra) { record("videoReward", provider, currency, amount, id); }
        @Implementation protected void nativeOnVideoImpressionSuccess(EProviders provider, AdUnitId id, JSONObject extra) { record("videoImpression", provider, id); }
    }
}
