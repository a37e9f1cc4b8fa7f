/*
 * The ad system's video module. Its listener hears every video service's events and relays each
 * one to native code on the next game-loop tick, the way Billing relays store events. The
 * listener is an inner class because a class may not implement its own nested interface.
 */
package com.obvovel.adsystem;

import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.seldera.gear.GameLoop;

import org.json.JSONObject;

/**
 * AdSystem adds the single listener below to every video service it builds, so one Video carries
 * the events of all providers; the provider constant in each event tells them apart.
 */
public class Video {
    /**
     * Events of a video service. The extra data of a reward or an impression is what the
     * provider's SDK reports with it, or null when it reports none.
     */
    public interface IVideo {
        /**
         * The only event that carries no ad unit id, so native code learns just which provider it
         * comes from.
         */
        void OnVideoProviderInitialized(EProviders provider);

        void OnVideoLoad(EProviders provider, AdUnitId id);

        void OnVideoLoadFailed(EProviders provider, AdUnitId id);

        void OnVideoOpen(EProviders provider, AdUnitId id);

        void OnVideoOpenFailed(EProviders provider, AdUnitId id);

        void OnVideoClose(EProviders provider, AdUnitId id);

        /**
         * Currency and amount reach native code unchanged; extraData may be null and is then
         * passed on as null.
         */
        void OnVideoReward(EProviders provider, String currency, float amount, AdUnitId id, JSONObject extraData);

        void OnVideoImpressionSuccess(EProviders provider, AdUnitId id, JSONObject extraData);
    }

    /**
     * Instance methods, so native code is entered with this Video as the receiver; they are
     * private and called only from the tasks below, which run on the game loop thread.
     */
    private native void nativeOnVideoProviderInitialized(EProviders provider);
    private native void nativeOnVideoLoad(EProviders provider, AdUnitId id);
    private native void nativeOnVideoLoadFailed(EProviders provider, AdUnitId id);
    private native void nativeOnVideoOpen(EProviders provider, AdUnitId id);
    private native void nativeOnVideoOpenFailed(EProviders provider, AdUnitId id);
    private native void nativeOnVideoClose(EProviders provider, AdUnitId id);
    private native void nativeOnVideoReward(EProviders provider, String currency, float amount, AdUnitId id, JSONObject extraData);
    private native void nativeOnVideoImpressionSuccess(EProviders provider, AdUnitId id, JSONObject extraData);

    /**
     * The listener the ad system adds to every video service it builds.
     */
    final IVideo listener = new NativeRelay();

    /**
     * Each method only queues a task and returns, so the SDK thread that reports an event neither
     * waits for a frame nor enters native code itself. The class is inner, not static, so its
     * tasks can reach the enclosing Video's native methods.
     */
    private class NativeRelay implements IVideo {
        @Override
        public void OnVideoProviderInitialized(final EProviders provider) {
            // The arguments are final so the task can capture them. Tasks run at the start of the
            // next frame in the order queued, so events reach native code in the order they were
            // reported; tasks queued while no loop runs wait in the static queue until a loop's
            // first frame.
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    nativeOnVideoProviderInitialized(provider);
                }
            });
        }

        @Override
        public void OnVideoLoad(final EProviders provider, final AdUnitId id) {
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    nativeOnVideoLoad(provider, id);
                }
            });
        }

        @Override
        public void OnVideoLoadFailed(final EProviders provider, final AdUnitId id) {
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    nativeOnVideoLoadFailed(provider, id);
                }
            });
        }

        @Override
        public void OnVideoOpen(final EProviders provider, final AdUnitId id) {
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    nativeOnVideoOpen(provider, id);
                }
            });
        }

        @Override
        public void OnVideoOpenFailed(final EProviders provider, final AdUnitId id) {
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    nativeOnVideoOpenFailed(provider, id);
                }
            });
        }

        @Override
        public void OnVideoClose(final EProviders provider, final AdUnitId id) {
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    nativeOnVideoClose(provider, id);
                }
            });
        }

        @Override
        public void OnVideoReward(final EProviders provider, final String currency, final float amount, final AdUnitId id, final JSONObject extraData) {
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    // extraData is captured by reference, so native code gets the same JSONObject
                    // the provider passed, one frame later.
                    nativeOnVideoReward(provider, currency, amount, id, extraData);
                }
            });
        }

        @Override
        public void OnVideoImpressionSuccess(final EProviders provider, final AdUnitId id, final JSONObject extraData) {
            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    // Same relay as the reward event; a null extraData reaches native code as
                    // null.
                    nativeOnVideoImpressionSuccess(provider, id, extraData);
                }
            });
        }
    }
}
