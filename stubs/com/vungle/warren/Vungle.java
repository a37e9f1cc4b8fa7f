/* Stand-in for the Vungle SDK's Vungle class: init, load and play of ads by placement id, with
 * consent and user id kept; every callback is posted to the main looper. */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

/**
 * Imitates the SDK without network or UI: init only checks that the app id is non-empty, loadAd
 * succeeds for any placement id once initialised, and playAd shows nothing but posts the start,
 * viewed, rewarded and end callbacks in turn, whereas the real SDK fetches ads from its servers
 * and displays them.
 */
public class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static final String TAG = "Vungle";

    /** The code of every failure caused by calling before a successful init. */
    private static final int NOT_INITIALIZED = 9;
    private static final int NO_APP_ID = 1;
    private static final int AD_NOT_LOADED = 2;

    private static boolean initialized = false;
    /** Placements loaded and not played since. */
    private static final Set<String> loadedPlacements = new HashSet<>();
    private static Consent consentStatus = null;
    private static String consentMessageVersion = null;
    private static String incentivizedUserId = null;

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Succeeds for a non-empty app id. The SDK counts as initialised (or not) once the callback
     * is delivered.
     */
    public static void init(final String appId, Context context, final InitCallback callback) {
        // The context argument is ignored here, whereas the real SDK uses it to start.
        Log.d(TAG, "init with app id " + appId);
        final boolean success = appId != null && !appId.isEmpty();
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (Vungle.class) {
                    initialized = success;
                }
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onError(new VungleException(NO_APP_ID, "No app id"));
                }
            }
        });
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        final boolean ready = isInitialized();
        Log.d(TAG, "loadAd " + placementId + (ready ? "" : " (not initialized)"));
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    callback.onError(placementId, new VungleException(NOT_INITIALIZED, "Vungle is not initialized"));
                    return;
                }
                synchronized (Vungle.class) {
                    loadedPlacements.add(placementId);
                }
                callback.onAdLoad(placementId);
            }
        });
    }

    public static synchronized boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    /**
     * Plays a loaded ad to its end: the ad is used up at once, and its events follow in order.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean ready;
        final boolean loaded;
        synchronized (Vungle.class) {
            ready = initialized;
            loaded = ready && loadedPlacements.remove(placementId);
        }
        if (!ready) {
            Log.d(TAG, "playAd " + placementId + " (not initialized)");
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(placementId, new VungleException(NOT_INITIALIZED, "Vungle is not initialized"));
                }
            });
            return;
        }
        if (!loaded) {
            Log.d(TAG, "playAd " + placementId + " (not loaded)");
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(placementId, new VungleException(AD_NOT_LOADED, "No ad loaded for " + placementId));
                }
            });
            return;
        }
        // AdConfig has no effect beyond this log line, whereas the real SDK applies the
        // orientation to the ad it shows.
        Log.d(TAG, "playAd " + placementId + " with orientation " + (config == null ? "-" : config.adOrientation)
                + ", user id " + getIncentivizedUserId());
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdViewed(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdRewarded(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdEnd(placementId);
            }
        });
    }

    private static synchronized String getIncentivizedUserId() {
        return incentivizedUserId;
    }

    public static synchronized void updateConsentStatus(Consent status, String consentMessageVersion) {
        Log.d(TAG, "updateConsentStatus " + status + ", message version " + consentMessageVersion);
        consentStatus = status;
        Vungle.consentMessageVersion = consentMessageVersion;
    }

    public static synchronized Consent getConsentStatus() {
        return consentStatus;
    }

    /** Only the user id is kept; the texts of the incentivized dialog are not used here. */
    public static synchronized void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close) {
        Log.d(TAG, "setIncentivizedFields user id " + userId);
        incentivizedUserId = userId;
    }
}
