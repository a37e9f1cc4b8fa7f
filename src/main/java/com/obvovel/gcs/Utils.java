/*
 * Keeps the current activity for native callers, from the activity's onCreate to its onDestroy.
 */
package com.obvovel.gcs;

import android.app.Activity;

public class Utils {
    private static Activity activity;

    public static void OnCreate(Activity activity) {
        Utils.activity = activity;
    }

    public static void OnDestroy() {
        activity = null;
    }
}
