/*
 * Holds one scheduled notification: its trigger time, repeat mode, title, body and id. It also
 * converts the notification to and from JSON so it can be stored as text. toJSON and fromJSON use
 * the same keys, so a saved entry reads back with the same values.
 */
package com.seldera.dating;

import android.app.AlarmManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification {

    public enum ERepeat {

        NEVER(0),
        DAILY(1);

        /**
         * Any code other than 0 or 1 gives null.
         */
        public static ERepeat fromInt(int value) {
            switch(value) {
                case 0:
                    return ERepeat.NEVER;
                case 1:
                    return ERepeat.DAILY;
                default:
                    return null;
            }
        }

        private final int value;

        ERepeat(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        public long getIntervalInMillis() {
            switch(this) {
                case NEVER:
                    return 0;
                case DAILY:
                    return AlarmManager.INTERVAL_DAY;
                default:
                    return 0;
            }
        }
    }

    private static final String LOG_TAG = "LocalNotification";

    private long triggerTimeInMillis;
    private ERepeat repeat;

    private String title;
    private String body;

    private int id;

    public LocalNotification(long triggerTimeInMillis, int repeat,
                             String title, String body, int id) {

        this.triggerTimeInMillis = triggerTimeInMillis;
        // A repeat code other than 0 or 1 leaves this field null.
        this.repeat = ERepeat.fromInt(repeat);
        this.title = title;
        this.body = body;
        this.id = id;
    }

    void setTriggerTimeInMillis(long triggerTimeInMillis) {
        this.triggerTimeInMillis = triggerTimeInMillis;
    }

    long getTriggerTimeInMillis() {
        return triggerTimeInMillis;
    }

    ERepeat getRepeat() {
        return repeat;
    }

    String getTitle() {
        return title;
    }

    String getBody() {
        return body;
    }

    int getId() {
        return id;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("triggerTimeInMillis", triggerTimeInMillis);
            json.put("repeat", repeat.asInt());
            json.put("title", title);
            json.put("body", body);
            json.put("id", id);
            return json;
        }
        catch (JSONException e) {
            // If any put fails, the whole result is null, and toString then returns null too.
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJSON();

        if (jsonObject != null) {
            return jsonObject.toString();
        }

        return null;
    }

    public static LocalNotification fromJSON(JSONObject jsonObject) {

        try {
            long triggerTimeInMillis = jsonObject.getLong("triggerTimeInMillis");
            int repeat = jsonObject.getInt("repeat");
            // The title is optional and becomes null when missing. The trigger time, repeat, body
            // and id are required, and any missing one gives a logged null result.
            String title = jsonObject.optString("title", null);
            String body = jsonObject.getString("body");
            int id = jsonObject.getInt("id");

            return new LocalNotification(triggerTimeInMillis, repeat, title, body, id);
        }
        catch (JSONException e) {
            Log.d(LOG_TAG, "JSONException while creating LocalNotification: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
