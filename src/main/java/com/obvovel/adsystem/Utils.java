/*
 * Small JSON helpers for the providers' parameter reports.
 */
package com.obvovel.adsystem;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static JSONObject JSONEmptyIfNull(JSONObject object) {
        return (object == null) ? new JSONObject() : object;
    }

    /**
     * A JSONException (such as a non-finite number) is logged and the key is left as it was. As
     * with JSONObject.put, a null value removes the key.
     */
    public static void JSONPut(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.e("AdSystem", "Could not write \"" + key + "\" to JSON: " + e.getMessage());
        }
    }
}
