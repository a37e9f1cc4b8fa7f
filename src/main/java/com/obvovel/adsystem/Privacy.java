/*
 * The player's GDPR consent. Native code sets it; providers listen and pass it on to their SDKs.
 */
package com.obvovel.adsystem;

public class Privacy {
    public enum EGDPRConsentStatus {
        UNKNOWN,
        GRANTED,
        DENIED
    }

    public interface IPrivacyListener {
        void OnGDPRConsentStatusUpdated(EGDPRConsentStatus gdprConsentStatus);
    }

    private final Delegates<IPrivacyListener> listeners = new Delegates<>();
    private volatile EGDPRConsentStatus gdprConsentStatus = EGDPRConsentStatus.UNKNOWN;

    public void AddListener(IPrivacyListener listener) {
        listeners.Add(listener);
    }

    public EGDPRConsentStatus GetGDPRConsentStatus() {
        return gdprConsentStatus;
    }

    /**
     * Called by native code. The status is stored before the listeners are told, so a listener
     * that rereads it through GetGDPRConsentStatus sees the new one.
     */
    public void SetGDPRConsentStatus(final EGDPRConsentStatus status) {
        gdprConsentStatus = status;
        listeners.ForEach(new Delegates.Action<IPrivacyListener>() {
            @Override
            public void perform(IPrivacyListener listener) {
                listener.OnGDPRConsentStatusUpdated(status);
            }
        });
    }
}
