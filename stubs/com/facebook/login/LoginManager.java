/* Stand-in for the Facebook SDK's LoginManager: login signs in the stand-in data's account (see
 * com.facebook.StandInData) with no screen, and answers the registered callback, posted. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInData;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "FacebookSDK";
    private static final LoginManager instance = new LoginManager();

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** The latest registered callback hears of each login. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "logIn readPermissions=" + permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StandInData.signIn();
                FacebookCallback<LoginResult> listener = callback;
                if (listener != null) {
                    listener.onSuccess(new LoginResult());
                }
            }
        });
    }

    /** Clears the token and the profile at once; trackers hear of the null profile, posted. */
    public void logOut() {
        StandInData.signOut();
    }
}
