/*
 * Keeps the Firebase Cloud Messaging registration token and passes it to native code. The token
 * arrives either from onNewToken, called by the messaging service, or from generateToken's
 * asynchronous request. Both paths store it in one static field and announce it on GameLoop's next
 * tick.
 */
package com.seldera.dating;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.seldera.gear.GameLoop;

public class RemoteNotificationsHandler extends FirebaseMessagingService {
    private static final String LOG_TAG = "RemoteNotificationsHandler";
    /**
     * Static, so a token stored by one instance is visible through getToken and hasToken on every
     * other instance.
     */
    private static String token = null;

    /** The system creates the messaging service declared in the manifest through this one. */
    public RemoteNotificationsHandler() {
    }

    public RemoteNotificationsHandler(Activity activity) {
        FirebaseApp.initializeApp(activity);
    }


    /**
     * Stores the refreshed token and announces it through JNI
     * @param newToken
     */
    @Override
    public void onNewToken(String newToken) {
        Log.d(LOG_TAG, "Refreshed token: " + newToken);
        token = newToken;
        announceGeneratedToken(token);
    }

    public String getToken() {
        return token;
    }

    public boolean hasToken() {
        return token != null;
    }

    /**
     * Asynchronously retrieves device token and announces it
     */
    public void generateToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // getResult() throws on a failed task, so only read it on success
                if(task.isSuccessful()) {
                    // can be null; announceGeneratedToken ignores that case
                    token = task.getResult();
                    announceGeneratedToken(token);
                }
            }
        });
    }

    public void announceGeneratedToken(String newToken) {
        if(newToken != null && !newToken.isEmpty()) {
            // The native call is deferred to GameLoop's next tick instead of running inside the
            // Firebase callback; null or empty tokens are never passed on.
            GameLoop.RunOnNextTick(() -> {
                nativeOnTokenGenerated(newToken);
            });
        }
    }

    native void nativeOnTokenGenerated(String newToken);
}
