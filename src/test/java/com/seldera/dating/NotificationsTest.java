/*
 * Tests local notifications scheduled through AlarmManager and the push token that reaches native
 * code. The first test schedules an alarm, removes it as a reboot would, and delivers a boot
 * broadcast and then the alarm's own intent to the receiver, which restores the alarm and shows
 * the notification. The others check the token from startup and from the messaging service,
 * LocalNotification's JSON and repeat codes, and how past trigger times are handled. Alarms are
 * read through the shadow, where getNextScheduledAlarm also removes the alarm it returns.
 */
package com.seldera.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

public class NotificationsTest extends AppTestBase {
    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private void deliver(Intent intent) {
        new LocalNotificationHandler.AlarmReceiver().onReceive(activity, intent);
    }

    @Test
    public void localNotificationIsScheduledRestoredAfterBootShownAndCancelled() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        activity.addNotification("Come back", 60);
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm(); // taken off, as a reboot would
        // 60 seconds gives now + 60000 ms, with a 1 s tolerance.
        assertEquals(now + 60000, alarm.triggerAtTime, 1000);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // The boot broadcast makes the receiver schedule the stored notification again at the same
        // trigger time.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm restored = alarms().getNextScheduledAlarm();
        assertEquals(alarm.triggerAtTime, restored.triggerAtTime);
        // Delivering the intent saved in the alarm's PendingIntent posts the notification, titled
        // with the app name.
        deliver(shadowOf(restored.operation).getSavedIntent());
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("Come back", shadowOf(shown).getContentText());
        activity.addNotification("Later", 60);
        activity.removeNotifications();
        // removeNotifications also cancels the pending "Later" alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(activity.isPushNotificationsEnabled());
        notifications.setNotificationsEnabled(false);
        assertFalse(activity.isPushNotificationsEnabled());
    }

    @Test
    public void registrationTokenReachesNativeCodeFromGenerateTokenAndOnNewToken() throws Exception {
        // The token sent at startup must equal the SDK's current token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), awaitNative("token")[0]);
        calls.clear();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // The app's messaging service is found by resolving the Firebase messaging action rather
        // than naming its class.
        String service = activity.getPackageManager().resolveService(event, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(FirebaseMessagingService.class)).create().get().onNewToken("fresh");
        assertEquals("fresh", awaitNative("token")[0]);
    }

    @Test
    public void localNotificationJsonRoundTripAndRepeatCodes() {
        // Repeat code 1 reads back as DAILY; code 0 is NEVER and an unknown code such as 2 gives
        // null.
        LocalNotification read = LocalNotification.fromJSON(new LocalNotification(1234L, 1, "title", "body", 7).toJSON());
        assertEquals(1234L, read.getTriggerTimeInMillis());
        assertEquals(LocalNotification.ERepeat.DAILY, read.getRepeat());
        assertEquals("title", read.getTitle());
        assertEquals("body", read.getBody());
        assertEquals(7, read.getId());
        assertEquals(LocalNotification.ERepeat.NEVER, LocalNotification.ERepeat.fromInt(0));
        assertEquals(1, LocalNotification.ERepeat.DAILY.asInt());
        assertNull(LocalNotification.ERepeat.fromInt(2));
        assertEquals(86400000L, LocalNotification.ERepeat.DAILY.getIntervalInMillis());
    }

    @Test
    public void pastNotificationIsDroppedWhenOneTimeAndMovedToTomorrowWhenDaily() {
        LocalNotificationHandler handler = new LocalNotificationHandler(activity);
        long now = ShadowSystem.currentTimeMillis();
        handler.schedule(new LocalNotification(now - 1000, 0, "once", "b", 1));
        // A one-time notification whose time has passed is dropped without an alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        handler.schedule(new LocalNotification(now - 1000, 1, "daily", "b", 2));
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // A daily one in the past moves to now + 86400000 ms, one day on, and repeats at that
        // interval.
        assertEquals(now + 86400000L, alarm.triggerAtTime, 1000);
        assertEquals(86400000L, alarm.interval);
        // getNextScheduledAlarm removed the alarm, so an empty list means only one was scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
