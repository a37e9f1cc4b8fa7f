/* Stand-in for the Facebook SDK's AccessToken: the signed-in account's token, set by the stand-in's
 * login (see StandInData) and refreshed against the stand-in's data. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String userId;

    AccessToken(String userId) {
        this.userId = userId;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** True while signed in; the stand-in's tokens do not expire. */
    public static boolean isCurrentAccessTokenActive() {
        return current != null;
    }

    /** Succeeds while the signed-in account is still the data's account. */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = current;
                if (token == null) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token"));
                } else if (token.userId.equals(StandInData.accountId())) {
                    callback.OnTokenRefreshed(token);
                } else {
                    callback.OnTokenRefreshFailed(new FacebookException(
                            "Account " + token.userId + " is no longer known"));
                }
            }
        });
    }
}
