/*
 * Adapts the Vungle SDK to the ad system's video service. IVideoService calls go to an
 * AdUnitsService that builds one VideoUnit per ad unit id. Each VideoUnit drives the SDK's static
 * loadAd, canPlayAd and playAd, and relays the SDK callbacks to every registered IVideo listener,
 * tagged with the VUNGLE provider. The constructor reads the app id and starts SDK initialization.
 * A successful init pushes the current player id and announces the provider, and consent status is
 * sent to the SDK at init and on each privacy update.
 */
package com.obvovel.adproviders;

import android.util.Log;

import androidx.annotation.Keep;

import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video.IVideo;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
class Vungle extends Provider implements IVideoService, Privacy.IPrivacyListener {
	/**
	 * Listeners registered through VideoAddListener; every init, load, show and reward event is
	 * broadcast to all of them through ForEach.
	 */
	private final Delegates<IVideo> iVideoListeners = new Delegates<>();
	/**
	 * Set once in the constructor and reused by every InitVungleSDK call, including the
	 * re-initializations started by load or play errors.
	 */
	private String appId = null;
	/**
	 * Kept for the report in GetParameters; while it is null the report shows "-" instead.
	 */
	private String playerId = null;
	/**
	 * Holds the ad units and routes load, show, availability and reward queries to the matching
	 * VideoUnit, which it creates through CreateAdUnit.
	 */
	private final AdUnitsService adUnitsService = new AdUnitsService() {
		@Override
		public AdUnit CreateAdUnit(AdUnitId id) {
			return new VideoUnit(id);
		}

		@Override
		public void OnPlayerIdChanged(String newPlayerId) {
			Log.d("AdSystem: Video", "Vungle: Updated player ID to \"" + newPlayerId + "\".");

			// The player id is stored for the report and set on the SDK globally, once for all
			// units, before the base handling runs.
			Vungle.this.playerId = newPlayerId;
			com.vungle.warren.Vungle.setIncentivizedFields(newPlayerId, null, null, null, null); // Track which user renders the ads.
			super.OnPlayerIdChanged(newPlayerId);
		}
	};

	@Override
	public void VideoLoad(AdUnitId id) {
		adUnitsService.Load(id);
	}

	@Override
	public boolean VideoShow(AdUnitId id) {
		return adUnitsService.Show(id);
	}

	@Override
	public boolean VideoAvailable(AdUnitId id) {
		return adUnitsService.IsAvailable(id);
	}

	@Override
	public void VideoAddListener(IVideo listener) {
		iVideoListeners.Add(listener);
	}

	@Override
	public void VideoRemoveListener(IVideo listener) {
		iVideoListeners.Remove(listener);
	}

	@Override
	public void VideoOnPlayerIdChanged(String newPlayerId) {
		adUnitsService.OnPlayerIdChanged(newPlayerId);
	}

	@Override
	public String GetServiceName() {
		return GetName();
	}

	@Override
	public void SetVideoUnitIds(List<AdUnitId> ids) {
		adUnitsService.SetAdUnitIds(ids);
	}

	@Override
	public boolean IsInitializedForVideos() {
		// Reports the SDK's own init state, so it stays false after a failed init even though this
		// provider object exists.
		return com.vungle.warren.Vungle.isInitialized();
	}

	@Override
	public String GetRewardCurrency(AdUnitId id) {
		return adUnitsService.GetRewardCurrency(id);
	}

	@Override
	public float GetRewardAmount(AdUnitId id) {
		return adUnitsService.GetRewardAmount(id);
	}

	@Override
	public JSONObject GetParameters(JSONObject context) {
		// A null context gets a fresh object, so callers may pass null and still receive a filled
		// report.
		context = Utils.JSONEmptyIfNull(context);

		Utils.JSONPut(context, "App ID", appId);
		String currentPlayerId = playerId;
		// The field is read once into a local, so the null check and the written value see the
		// same id even if OnPlayerIdChanged runs in between.
		Utils.JSONPut(context, "Player ID", (currentPlayerId == null) ? "-" : currentPlayerId);
		Utils.JSONPut(context, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
		Utils.JSONPut(context, "Status", IsInitializedForVideos() ? "initialized" : "not-initialized");
		Utils.JSONPut(context, "Version", "6.12.1");
		WriteGDPRConsentStatusToJson(context);
		WriteConnectedModulesToJson(context);

		return context;
	}

	@Override
	protected void OnDeviceIdGenerated(String id) {
	}

	@Override
	public void OnGDPRConsentStatusUpdated(Privacy.EGDPRConsentStatus gdprConsentStatus) {
		// The passed status is ignored; SetGDPRConsentStatus rereads the current one from Privacy.
		SetGDPRConsentStatus();
	}

	@Keep
	public static class Factory implements Provider.Factory {
		@Override
		@Keep
		public Provider Build(Map<Integer, Object> keyValuePairs, int id) {
			// The id argument is unused; the provider is built from the key-value map alone.
			return new Vungle(keyValuePairs);
		}
	}

	/**
	 * One per ad unit id. The state flags are changed under the unit's monitor because SDK
	 * callbacks change them as well as callers.
	 */
	private class VideoUnit implements AdUnitsService.AdUnit {
		private boolean isLoading = false;
		/**
		 * When set, the next load callback clears it and starts a fresh Load instead of reporting
		 * the result to listeners.
		 */
		private boolean isObsolete = false;
		private boolean isShowing = false;
		private AdUnitId id;

		VideoUnit(AdUnitId id) {
			this.id = id;
		}

		@Override
		public void Load() {
			synchronized (this) {
				// Set before the request, and cleared only by a callback for a non-obsolete
				// result, so the unit counts as loading for the whole time a request is pending.
				isLoading = true;
			}
			com.vungle.warren.Vungle.loadAd(GetId().GetStringId(), new LoadAdCallback() {
				@Override
				public void onAdLoad(String id) {
					synchronized (VideoUnit.this) {
						// An obsolete result is discarded: the flag is cleared and Load runs again
						// with isLoading still true, so listeners hear only about the newest
						// request.
						if (isObsolete) {
							Log.d("AdSystem: Video", "Vungle: Loaded obsolete video " + GetId() + ", reloading.");
							isObsolete = false;
							Load();
							return;
						}
						else {
							isLoading = false;
						}
					}
					Log.d("AdSystem: Video", "Vungle: Loaded video " + GetId());
					// Listeners are called after the synchronized block, so their code never runs
					// while the unit's monitor is held.
					iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
						@Override
						public void perform(IVideo listener) {
							listener.OnVideoLoad(Parameters.EProviders.VUNGLE, GetId());
						}
					});
				}

				@Override
				public void onError(String id, VungleException e) {
					synchronized (VideoUnit.this) {
						if (isObsolete) {
							Log.d("AdSystem: Video", "Vungle: Failed to load obsolete video " + GetId() + ", reloading.");
							isObsolete = false;
							Load();
							return;
						}
						else {
							isLoading = false;
						}
					}
					Log.e("AdSystem: Video", "Vungle: Failed to load video " + GetId() + ", error: " + e.getLocalizedMessage());
					e.printStackTrace();
					iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
						@Override
						public void perform(IVideo listener) {
							listener.OnVideoLoadFailed(Parameters.EProviders.VUNGLE, GetId());
						}
					});
					// Error code 9 triggers a new SDK initialization.
					if (e.getExceptionCode() == 9) {
						InitVungleSDK();
					}
				}
			});
			Log.d("AdSystem: Video", "Vungle: Requested video load for id " + GetId());
		}

		@Override
		public boolean IsLoading() {
			return isLoading;
		}

		@Override
		public boolean IsLoaded() {
			// Loaded state isn't tracked locally; the SDK's canPlayAd for this unit's string id
			// decides it.
			return com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId());
		}

		@Override
		public boolean IsShowing() {
			return isShowing;
		}

		@Override
		public boolean Show() {
			synchronized (this) {
				// Playback starts only when the SDK reports an ad ready for this id; otherwise
				// Show returns false and no listener is called.
				if (com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId())) {
					Log.d("AdSystem: Video", "Vungle: Opening video " + GetId());
					AdConfig config = new AdConfig();
					config.setAdOrientation(2);
					com.vungle.warren.Vungle.playAd(GetId().GetStringId(), config, new PlayAdCallback() {
						@Override
						public void onAdStart(String id) {
							iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
								@Override
								public void perform(IVideo listener) {
									listener.OnVideoOpen(Parameters.EProviders.VUNGLE, GetId());
								}
							});
						}

						@Override
						public void onAdEnd(String id) {
							synchronized (VideoUnit.this) {
								// isShowing is cleared before OnVideoClose, so a listener that
								// checks IsShowing already sees the unit as free.
								isShowing = false;
							}
							iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
								@Override
								public void perform(IVideo listener) {
									listener.OnVideoClose(Parameters.EProviders.VUNGLE, GetId());
								}
							});
						}

						// This overload and the other empty callbacks are required by
						// PlayAdCallback but produce no listener events.
						@Override
						public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
						}

						@Override
						public void onAdLeftApplication(String id) {
						}

						@Override
						public void onAdRewarded(String id) {
							iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
								@Override
								public void perform(IVideo listener) {
									// Rewards are always reported as 1 of "default", independent
									// of this unit's GetRewardCurrency and GetRewardAmount, which
									// return null and 0.
									listener.OnVideoReward(Parameters.EProviders.VUNGLE, "default", 1, GetId(), null);
								}
							});
						}

						@Override
						public void onError(String placementReferenceId, VungleException exception) {
							synchronized (VideoUnit.this) {
								// A play error ends showing the same way onAdEnd does, but
								// listeners get OnVideoOpenFailed instead of OnVideoClose.
								isShowing = false;
							}
							Log.e("AdSystem: Video", "Vungle: Error while opening/playing video " + GetId() + ", error: " + exception.getLocalizedMessage());
							exception.printStackTrace();
							iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
								@Override
								public void perform(IVideo listener) {
									listener.OnVideoOpenFailed(Parameters.EProviders.VUNGLE, GetId());
								}
							});
							// Error code 9 triggers a new SDK initialization.
							if (exception.getExceptionCode() == 9) {
								InitVungleSDK();
							}
						}

						@Override
						public void creativeId(String creativeId) {
						}

						@Override
						public void onAdViewed(String id) {
							iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
								@Override
								public void perform(IVideo listener) {
									// The impression is reported here, while onAdStart only
									// reports that the video opened.
									listener.OnVideoImpressionSuccess(Parameters.EProviders.VUNGLE, GetId(), null);
								}
							});
						}

						@Override
						public void onAdClick(String id) {
						}
					});
					// Reached only after playAd was handed the callback; true means playback was
					// requested, not that it has started.
					isShowing = true;
					return true;
				}
				else {
					return false;
				}
			}
		}

		@Override
		public AdUnitId GetId() {
			return id;
		}

		@Override
		public void SetPlayerId(String playerId) {
			// Vungle player ID is set globally.
		}

		@Override
		public String GetRewardCurrency() {
			return null;
		}

		@Override
		public float GetRewardAmount() {
			return 0.0f;
		}
	}

	private Vungle(Map<Integer, Object> keyValuePairs) {
		super(Parameters.EProviders.VUNGLE.GetName());
		// A missing key leaves appId null; a value that isn't a String makes the cast throw
		// ClassCastException.
		appId = (String) keyValuePairs.get(Parameters.EKey.VUNGLE_APP_ID);
		// InitVungleSDK uses GetAdSystem's activity and privacy, so both must be available when
		// the constructor runs.
		InitVungleSDK();
	}

	private void InitVungleSDK() {
		com.vungle.warren.Vungle.init(appId, GetAdSystem().GetActivity().getApplicationContext(), new InitCallback() {
			@Override
			public void onSuccess() {
				// The ad system's current player id is pushed through the units service, which
				// also sets it on the SDK; a null id is skipped.
				String playerId = GetAdSystem().GetPlayerId();
				if (playerId != null) {
					adUnitsService.OnPlayerIdChanged(playerId);
				}
				iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
					@Override
					public void perform(IVideo listener) {
						listener.OnVideoProviderInitialized(Parameters.EProviders.VUNGLE);
					}
				});
			}

			@Override
			public void onError(VungleException e) {
				Log.e("AdSystem: Video", "Vungle: Failed to initialize! Error: " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			@Override
			public void onAutoCacheAdAvailable(String s) {
			}
		});
		// The provider subscribes to privacy changes and sends the current consent at once,
		// whether or not init later succeeds.
		GetAdSystem().GetPrivacy().AddListener(this);
		SetGDPRConsentStatus();
	}

	private void SetGDPRConsentStatus() {
		// Any status other than GRANTED, including an unknown one, is sent as OPTED_OUT.
		com.vungle.warren.Vungle.updateConsentStatus(GetAdSystem().GetPrivacy().GetGDPRConsentStatus() == Privacy.EGDPRConsentStatus.GRANTED ? com.vungle.warren.Vungle.Consent.OPTED_IN : com.vungle.warren.Vungle.Consent.OPTED_OUT,
				"1.0.0");
	}

	private void WriteGDPRConsentStatusToJson(JSONObject context) {
		// Reports what the SDK holds rather than Privacy's value: OPTED_IN gives YES, OPTED_OUT
		// gives NO, and null gives UNKNOWN.
		com.vungle.warren.Vungle.Consent gdprConsentStatus = com.vungle.warren.Vungle.getConsentStatus();
		String gdprConsentStatusString = "UNKNOWN";
		if (gdprConsentStatus != null) {
			Map<com.vungle.warren.Vungle.Consent, String> status = new HashMap<>();
			status.put(com.vungle.warren.Vungle.Consent.OPTED_IN, "YES");
			status.put(com.vungle.warren.Vungle.Consent.OPTED_OUT, "NO");
			gdprConsentStatusString = status.get(gdprConsentStatus);
		}
		Utils.JSONPut(context, "GDPR consent status", gdprConsentStatusString);
	}
}
