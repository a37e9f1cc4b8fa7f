/*
 * Schedules local notifications through AlarmManager and posts them from the nested receiver when
 * the alarms fire. schedule builds a broadcast PendingIntent keyed by a random intent id,
 * registers the alarm, and records the notification in the "localNotifications" SharedPreferences
 * under that id. That store is the shared state read by the receiver, by cancelAll and by reboot
 * restoration. On BOOT_COMPLETED the receiver reloads every stored record, clears the store and
 * schedules each record again, because alarms do not survive a reboot. The receiver component is
 * enabled whenever something is scheduled and disabled by cancelAll.
 */
package com.seldera.dating;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.seldera.gear.GearActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class LocalNotificationHandler {
    private static final String LOG_TAG = "LocalNotification";
    private static final String DEFAULT_CHANNEL_ID = "WoC_channel";
    private static final String SHARED_PREFS_NAME = "localNotifications";

    /**
     * Used for every system service and preferences call; the receiver passes in its broadcast
     * context, so a handler needs no live activity except in isEnabled.
     */
    private final Context context;
    /**
     * Seeded with the current time; each handler, including the one built for each broadcast, has
     * its own generator for intent ids.
     */
    private final Random randomGenerator = new Random(System.currentTimeMillis());

    /**
     * Receives both the alarm broadcasts built in createIntentForNotification and the boot
     * broadcast; enableReceiver and disableReceiver switch this component on and off through
     * PackageManager.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Built on every broadcast; its constructor also makes sure the notification channel
            // exists before anything is posted.
            LocalNotificationHandler handler = new LocalNotificationHandler(context);

            // Some nasty hack to make this whole thing survive device reboots (which
            // will cancel all the pending intents in the system)
            if (intent.getAction() != null && context != null
                && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                Log.d(LOG_TAG, "onReceive: BOOT_COMPLETED");
                // Boot broadcasts carry no title, body or ids, so the method returns here instead
                // of posting a notification.
                handler.rescheduleAllNotifications();
                return;
            }

            Log.d(LOG_TAG, "Ring ring ring!");

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // We will need PendingIntent for NotificationCompat.Builder.setContentIntent()
            Intent activityIntent = new Intent(context, DSMainActivity.class);
            // When the notification is tapped, an existing DSMainActivity on top of the stack is
            // reused instead of a new copy being stacked.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags =  PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 means every notification shares one activity PendingIntent;
            // FLAG_UPDATE_CURRENT only refreshes its extras, and this intent carries none.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, activityIntent, flags);
            int icon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                    R.drawable.ic_stat_notify :
                    R.mipmap.ic_launcher;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true);
            builder.setContentTitle(intent.getCharSequenceExtra("title"));
            builder.setContentText(intent.getCharSequenceExtra("body"));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            // The body is also set as BigTextStyle text so a long body can be expanded instead of
            // being cut to one line.
            style.bigText(intent.getCharSequenceExtra("body"));
            builder.setStyle(style);
            // DEFAULT_ALL asks for the default sound, vibration and lights.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setSmallIcon(icon);
            builder.setContentIntent(pendingIntent);
            builder.setChannelId(DEFAULT_CHANNEL_ID);  // for Android Oreo and up
            Notification notification = builder.build();
            try {
                // The caller-supplied id, defaulting to 1, is the notification id, so a later
                // alarm with the same id replaces the visible notification rather than adding one;
                // it is separate from intentId.
                notificationManager.notify(intent.getIntExtra("id", 1), notification);
            } catch (SecurityException exception) {
                Log.w(LOG_TAG, "Exception while trying to deliver notification: " + exception.getMessage());
                exception.printStackTrace();
            }

            // intentId is the preferences key written by saveNotificationToPreferences; -1 appears
            // only if the extra is missing, and removing that key then changes nothing.
            int intentIdValue = intent.getIntExtra("intentId", -1);
            // If it is a one-time alert, get rid of it
            if (LocalNotification.ERepeat.fromInt(intent.getIntExtra("repeat", LocalNotification.ERepeat.NEVER.asInt()))
                    == LocalNotification.ERepeat.NEVER) {
                // Repeating records stay in preferences so a reboot can register them again, while
                // a one-time record is dropped after delivery so it is not revived. A missing
                // repeat extra counts as NEVER.
                handler.removeNotificationFromPreferences(intentIdValue);
            }
            Log.d(LOG_TAG, "Successfully delivered a notification with intentId = " + intentIdValue);
        }
    }


    public LocalNotificationHandler(Context context) {
        this.context = context;
        // On Oreo and up the channel must exist before notify posts to DEFAULT_CHANNEL_ID.
        createNotificationChannel();
    }

    /**
     *  Schedules local notification to be delivered at specific time
     *  @param delay delay in seconds from now
     */
    public void schedule(long delay,
                         int repeat,
                         String title,
                         String body,
                         int id) {
        // Converts the delay from seconds to an absolute wall-clock time; for example, a delay of
        // 90 gives now + 90000 ms.
        LocalNotification n = new LocalNotification(delay * 1000L + System.currentTimeMillis(),
                repeat, title, body, id);
        // A request with a delay of zero or less, or with a repeat code for which getRepeat
        // returns null, is only logged, and nothing is scheduled.
        if (delay > 0 && n.getRepeat() != null) {
            schedule(n);
        } else {
            Log.e(LOG_TAG, "Invalid notification requested: after = " + delay + "   repeat = " + repeat);
        }
    }

    public void schedule(LocalNotification notification) {
        long now = System.currentTimeMillis();
        // A past trigger time is what rescheduleAllNotifications passes for records whose time has
        // gone by; a past one-time notification returns here without being saved, so it is dropped
        // for good.
        if(notification.getTriggerTimeInMillis() <= now) {
            if(notification.getRepeat() == LocalNotification.ERepeat.DAILY) {
                // for daily notifications, schedule the time for tomorrow
                notification.setTriggerTimeInMillis(now + AlarmManager.INTERVAL_DAY);
            } else {
                return;
            }
        }

        // The alarm is registered first so that its intent id is known, and the record is then
        // saved under that id. Each call draws a new id, so scheduling the same notification twice
        // gives two alarms and two records.
        int intentId = scheduleNotification(notification);
        saveNotificationToPreferences(notification, intentId);
        Date date = new Date(notification.getTriggerTimeInMillis());
        Log.d(LOG_TAG,
                "Created pending intent with id "
                        + intentId + " scheduled at "
                        + (notification.getTriggerTimeInMillis() / 1000) + " seconds (" + date + ")");
        // Only enable the broadcast receiver if we scheduled any notification
        enableReceiver();
    }

    /**
     * Schedules all notifications that are saved in the shared preferences
     */
    public void rescheduleAllNotifications() {
        // Records are loaded before the store is cleared because schedule saves each one again
        // under a fresh intent id; clearing after the loop would erase those new entries.
        final List<LocalNotification> notifs = loadAllNotificationsFromPreferences();
        removeAllNotificationsFromPreferences();

        Log.d(LOG_TAG,
                "rescheduleAllNotifications() called: "
                        + notifs.size() + " notifications found");
        for(LocalNotification notification: notifs) {
            schedule(notification);
        }
    }

    /**
     * Cancels all pending intents and clears SharedPreferences
     */
    public void cancelAll() {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        // Cancel alarms
        try {
            // If preferences cannot be opened, the method returns at once, leaving the alarms
            // registered and the receiver enabled.
            pref = context.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
            editor = pref.edit();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception in cancelAll() while opening SharedPreferences: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Every key is an intent id written by saveNotificationToPreferences.
            Map<String, ?> keys = pref.getAll();

            if (keys != null) {
                Log.d(LOG_TAG, "Found " + keys.size() + " notifications to be cancelled and removed");
                for (String key : keys.keySet()) {
                    int id;
                    try {
                        id = Integer.parseInt(key);
                        // The stored id is used as the request code to rebuild a PendingIntent for
                        // AlarmReceiver, and both the alarm and the PendingIntent are cancelled. A
                        // key that is not an integer throws here, and only that entry is skipped.
                        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_MUTABLE);
                        am.cancel(pi);
                        pi.cancel();
                        Log.d(LOG_TAG, "Canceled pending intent with id " + id);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception while cancelling notification: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception in cancelAll() while cancelling notifications: " + e.getMessage());
            e.printStackTrace();
        }

        // Remove all records in SharedPreferences that were registered
        try {
            // Runs even when cancelling failed above, so the store is emptied in either case.
            editor.clear();
            editor.apply();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception in cancelAll() while clearing preferences: " + e.getMessage());
            e.printStackTrace();
        }

        // Everything is canceled, now disable the receiver, so that it doesn't
        // do anything at boot as well, to save on resources
        disableReceiver();
    }

    /**
     * Reads the app-wide notification setting through GearActivity's instance rather than the
     * handler's context.
     */
    public boolean isEnabled(){
        NotificationManagerCompat manager = NotificationManagerCompat.from(GearActivity.getInstance());
        return manager.areNotificationsEnabled();
    }

    private void enableReceiver() {
        try {
            ComponentName receiver = new ComponentName(context, AlarmReceiver.class.getName());
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the running process alive while the component state changes;
            // enabling a receiver that is already enabled is harmless.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception in enableReceiver(): " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void disableReceiver() {
        try {
            ComponentName receiver = new ComponentName(context, AlarmReceiver.class.getName());
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception in disableReceiver(): " + e.getMessage());
            e.printStackTrace();
        }
    }

    private Intent createIntentForNotification(LocalNotification notification) {
        // Each call draws a new random intentId, so two calls for the same notification produce
        // different extras.
        return new Intent(context, AlarmReceiver.class)
                .putExtra("title", notification.getTitle())
                .putExtra("body", notification.getBody())
                .putExtra("id", notification.getId())
                .putExtra("intentId", createIntentId()) // generate a new random intentId
                .putExtra("repeat", notification.getRepeat().asInt())
            ;
    }

    private int scheduleNotification(LocalNotification notification) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        Intent intent = createIntentForNotification(notification);
        // Reads back the id placed in the intent so that the request code, the extra and the
        // preferences key all agree.
        int intentId = intent.getIntExtra("intentId", createIntentId());
        // Using intentId as the request code gives each scheduled notification its own
        // PendingIntent, so the alarms do not overwrite one another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, intentId, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Some processing for setting periodic (repeating) notifications
        long repeatInterval = notification.getRepeat().getIntervalInMillis();
        // A repeat whose interval is above zero uses setRepeating from the first trigger time;
        // zero or less means a one-shot alarm.
        if(repeatInterval > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    notification.getTriggerTimeInMillis(), repeatInterval, pendingIntent);
        } else {
            // No repeat interval means the pending intent
            // will be used only once, so we can clean up
            // after the delivery
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and up, setExact needs the exact-alarm permission, so set is used
                // here; the system may defer its delivery.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        notification.getTriggerTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        notification.getTriggerTimeInMillis(), pendingIntent);
            }
        }

        return intentId;
    }

    private void saveNotificationToPreferences(LocalNotification notification, int intentId) {
        // Save notification's record to SharedPreferences (to be able to cancel the pending Intent
        // later when not rescheduling)
        try {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The value is notification.toString(); loadAllNotificationsFromPreferences parses it
            // as a JSONObject for LocalNotification.fromJSON, so that string must remain JSON that
            // fromJSON accepts.
            editor.putString(Integer.toString(intentId), notification.toString());
            // apply writes to disk asynchronously, but the in-memory preferences see the change at
            // once, so a following load already sees it.
            editor.apply();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Could not save notification to preferences: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Retrieves notifications from SharedPreferences, parses them into notification objects
     */
    private List<LocalNotification> loadAllNotificationsFromPreferences () {
        final List<LocalNotification> notifs = new ArrayList<>();
        SharedPreferences pref;
        Map<String, ?> keys;
        try {
            pref = context.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
            keys = pref.getAll();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Could not load notifications from preferences: " + e.getMessage());
            e.printStackTrace();
            return notifs;
        }

        if(keys != null) {
            Log.d(LOG_TAG, "loadAllNotificationsFromPreferences(): entries size = " + keys.size());
            for (String key : keys.keySet()) {
                JSONObject json;
                try {
                    // A missing or non-string value throws inside this try, as does text that is
                    // not valid JSON, and that entry is skipped.
                    String jsonStr = pref.getString(key, null);
                    json = new JSONObject(jsonStr);
                } catch(Exception e) {
                    Log.d(LOG_TAG, "loadAllNotificationsFromPreferences(): exception while parsing notification: " + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                // A null from fromJSON also skips the record; skipped records are lost when
                // rescheduleAllNotifications clears the store.
                final LocalNotification notification = LocalNotification.fromJSON(json);
                if(notification != null) {
                    notifs.add(notification);
                } else {
                    Log.d(LOG_TAG, "loadAllNotificationsFromPreferences(): created null notification");
                }
            }
        }
        return notifs;
    }

    private void removeNotificationFromPreferences(int intentId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removing a key that is not present, such as "-1", changes nothing.
            editor.remove(Integer.toString(intentId));
            editor.apply();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Could not remove notification " + intentId + " from preferences: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void removeAllNotificationsFromPreferences() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Clears every key in this file, repeating and one-time records alike.
            editor.clear();
            editor.apply();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Could not remove all notifications from preferences: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = context.getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
            // Register the channel
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            // Registering an id that already exists does not add a second channel, so the
            // constructor can run this every time.
            notificationManager.createNotificationChannel(channel);
        }
    }

    private int createIntentId() {
        // Any int can be returned, including negatives and 0; the id serves only as a request code
        // and preferences key.
        return randomGenerator.nextInt();
    }
}
