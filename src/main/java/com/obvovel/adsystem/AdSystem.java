/*
 * The ad system: one instance per main activity, created by DSMainActivity and handed to native
 * code. Native code builds providers through CreateProvider and drives them; the ad system keeps
 * them, passes the activity's lifecycle on to each, listens to their video events through Video
 * (which relays them to native code), and holds the player id and the privacy settings.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.Map;

public class AdSystem {
    public enum EMarket {
        GOOGLE
    }

    /**
     * The current instance; each CreateAdSystemInstance replaces it.
     */
    private static volatile AdSystem instance;

    private final Activity activity;
    private final Privacy privacy = new Privacy();
    private final Video video = new Video();
    private final Delegates<Provider> providers = new Delegates<>();
    private volatile String playerId = null;
    private View rootView = null;

    private AdSystem(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the ad system for this activity and makes it the instance providers belong to.
     * Neither the market nor the int is read by anything here.
     */
    public static AdSystem CreateAdSystemInstance(Activity activity, EMarket market, int flags) {
        instance = new AdSystem(activity);
        return instance;
    }

    static AdSystem GetInstance() {
        return instance;
    }

    public void SetRootView(View view) {
        rootView = view;
    }

    public Activity GetActivity() {
        return activity;
    }

    public String GetPlayerId() {
        return playerId;
    }

    public Privacy GetPrivacy() {
        return privacy;
    }

    /**
     * Called by native code. Builds the provider through
     * com.obvovel.adproviders.<provider name>$Factory, keeps it, and makes the ad system's video
     * listener hear it when it is a video service. Returns null, after logging why, for an
     * unknown provider id or a factory that cannot be made.
     */
    public Provider CreateProvider(int providerId, Map<Integer, Object> keyValuePairs) {
        Parameters.EProviders providerType = null;
        for (Parameters.EProviders candidate : Parameters.EProviders.values()) {
            if (candidate.GetId() == providerId) {
                providerType = candidate;
            }
        }
        if (providerType == null) {
            Log.e("AdSystem", "Unknown provider id " + providerId);
            return null;
        }

        final Provider.Factory factory;
        try {
            factory = (Provider.Factory) Class.forName("com.obvovel.adproviders." + providerType.GetName() + "$Factory")
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e("AdSystem", "Cannot make the factory of provider " + providerType.GetName() + ": " + e);
            return null;
        }

        final Provider provider = factory.Build(keyValuePairs, providerId);
        providers.Add(provider);
        if (provider instanceof IVideoService) {
            ((IVideoService) provider).VideoAddListener(video.listener);
        }
        Log.d("AdSystem", "Created provider " + provider.GetName());
        return provider;
    }

    /**
     * Called by native code. The id is kept for GetPlayerId and passed to every video service.
     */
    public void SetPlayerId(final String newPlayerId) {
        playerId = newPlayerId;
        providers.ForEach(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                if (provider instanceof IVideoService) {
                    ((IVideoService) provider).VideoOnPlayerIdChanged(newPlayerId);
                }
            }
        });
    }

    /**
     * The static lifecycle calls pass the activity's events on to every provider of the current
     * instance; before one exists they do nothing.
     */
    private static void ForEachProvider(Delegates.Action<Provider> action) {
        final AdSystem adSystem = instance;
        if (adSystem != null) {
            adSystem.providers.ForEach(action);
        }
    }

    public static void OnCreate(final Activity activity, final Bundle savedInstanceState) {
        ForEachProvider(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                provider.OnCreate(activity, savedInstanceState);
            }
        });
    }

    public static void OnStart(final Activity activity) {
        ForEachProvider(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                provider.OnStart(activity);
            }
        });
    }

    public static void OnResume(final Activity activity) {
        ForEachProvider(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                provider.OnResume(activity);
            }
        });
    }

    public static void OnPause(final Activity activity) {
        ForEachProvider(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                provider.OnPause(activity);
            }
        });
    }

    public static void OnStop(final Activity activity) {
        ForEachProvider(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                provider.OnStop(activity);
            }
        });
    }

    public static void OnDestroy(final Activity activity) {
        ForEachProvider(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                provider.OnDestroy(activity);
            }
        });
    }

    public static void OnActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        ForEachProvider(new Delegates.Action<Provider>() {
            @Override
            public void perform(Provider provider) {
                provider.OnActivityResult(activity, requestCode, resultCode, data);
            }
        });
    }
}
