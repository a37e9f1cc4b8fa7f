/* Stand-in for the Facebook SDK's FacebookSdk: keeps the SDK's flags; automatic app-event logging is on. */
package com.facebook;

import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Flags are only stored and logged; getAutoLogAppEventsEnabled is fixed true, whereas the SDK
 * reads a setting.
 */
public final class FacebookSdk {
    private static final String TAG = "FacebookSDK";

    private static boolean debugEnabled = false;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static boolean fullyInitialized = false;

    private FacebookSdk() {
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return true;
    }

    public static synchronized void fullyInitialize() {
        fullyInitialized = true;
        Log.i(TAG, "fullyInitialize debug=" + debugEnabled + " loggingBehaviors=" + loggingBehaviors);
    }
}
