/*
 * Exercises the activity methods native code calls, each against Robolectric's shadowed system
 * services: connectivity, analytics and review logs, dialogs, device values, clipboard,
 * preferences, Base64, intents, vibration and asset copying. Results are read from those shadows
 * and logs, or from the native calls AppTestBase records, as for connection changes, dialog clicks
 * and exit. Several of these methods hand their work to the main looper, so tests call settle
 * before checking what they did.
 */
package com.seldera.dating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spanned;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTestBase {
    @Test
    public void connectivityBroadcastsAndQuery() throws Exception {
        // A broadcast carrying the no-connectivity extra must reach native code as false.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(false, awaitNative("connection")[0]);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false));
        // Without that extra the broadcast is reported as connected; index 2 of the second
        // connection entry is its argument.
        assertEquals(true, awaitNative("connection", 2).get(1)[2]);
        assertTrue(activity.isConnectedToInternet());
        // With no active network info, the query reports offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(activity.isConnectedToInternet());
    }

    @Test
    public void analyticsReachFirebase() {
        Bundle params = new Bundle();
        params.putInt("level", 3);
        activity.setUserIdForAnalytics("u7");
        activity.setUserPropertyForAnalytics("tier", "gold");
        activity.logEventForAnalytics("level_up", params);
        String sent = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        // The whole log is the assertion message, so a failure shows what did arrive.
        assertTrue(sent, sent.contains("u7") && sent.contains("tier=gold") && sent.contains("level_up") && sent.contains("level=3"));
    }

    @Test
    public void debugArgumentsOnlyWithCheats() {
        activity.setIntent(new Intent().putExtra("skipIntro", "yes"));
        // The intent extras are ignored while cheats is false, giving null rather than an empty
        // bundle.
        assertNull(activity.getDebugArguments());
        cheats = true;
        assertEquals("yes", activity.getDebugArguments().getString("skipIntro"));
    }

    @Test
    public void reviewFlowIsRequestedAndLaunched() throws Exception {
        activity.requestReview();
        settle();
        String review = ShadowLog.getLogsForTag("PlayReview").toString();
        assertTrue(review, review.contains("requestReviewFlow") && review.contains("review card shown"));
    }

    @Test
    public void systemSpinnerShowsOnceAndHides() throws Exception {
        activity.enableSystemSpinner(true);
        // The second enable must not open a second dialog, so exactly one is shown.
        activity.enableSystemSpinner(true);
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        activity.enableSystemSpinner(false);
        settle();
        assertFalse(spinner.isShowing());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-xxhdpi")
    public void deviceQueries() {
        // The qualifiers give 400x700 dp at xxhdpi, a factor of 3 and 480 dpi, so 1200x2100
        // pixels; the size in inches is then hypot(1200/480, 2100/480) = hypot(2.5, 4.375).
        assertArrayEquals(new int[] {1200, 2100}, activity.getRealDimensions());
        assertEquals(Math.hypot(2.5, 4.375), activity.getRealDeviceScreenSizeInInches(), 0.001);
        assertEquals(480f, activity.getDeviceDPI(), 0.001);
        assertEquals("1.0", activity.getBuildVersion());
        assertEquals(1, activity.getBuildNr());
        assertEquals("Seldera Dating", activity.getGameName());
        assertEquals(android.os.Build.MODEL, activity.getDeviceModel());
        assertEquals(android.os.Build.VERSION.RELEASE, activity.getAPIVersion());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 shifted left by 30 is 3 GiB.
        memory.totalMem = 3L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(3L << 30, activity.getTotalDeviceMemory());
    }

    @Test
    public void clipboardPreferencesAndBase64() throws Exception {
        activity.copyToClipboard("invite code 42");
        settle();
        assertEquals("invite code 42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // Keys never saved read as 0 and as an empty string.
        assertEquals(0, activity.getIntFromDefaults("coins"));
        assertEquals("", activity.getStringFromDefaults("name"));
        activity.saveToDefaultsInt("coins", 12);
        activity.saveToDefaultsString("name", "Ana");
        assertEquals(12, activity.getIntFromDefaults("coins"));
        assertEquals("Ana", activity.getStringFromDefaults("name"));

        // The array holds zero and negative bytes, so the round trip covers more than printable
        // values.
        byte[] bytes = {0, -1, 7, 100, 42};
        assertArrayEquals(bytes, activity.decodeFromBase64(activity.encodeFromBase64(bytes).getBytes()));
    }

    @Test
    public void showDialogFromAnotherThreadReturnsTheClickedButton() throws Exception {
        AtomicInteger picked = new AtomicInteger(-1);
        // showDialog returns only after a button is clicked, so it runs on its own thread while
        // this thread pumps the looper and clicks.
        Thread gameThread = new Thread(() -> picked.set(activity.showDialog("Title", "Body", new String[] {"A", "B", "C"})));
        gameThread.start();
        // Up to 50 settles, about five seconds, for the dialog to be posted and shown.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            settle();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        gameThread.join(5000);
        // With three buttons, clicking the negative button returns index 1.
        assertEquals(1, picked.get());
    }

    @Test
    public void messageDialogsReportTheirButtons() throws Exception {
        activity.showDialogMsg("Saved", "Your game was saved", "OK");
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // In a one-button dialog the positive button reports 1.
        assertEquals(1, awaitNative("dialogClicked")[0]);
        activity.showDialogMsg("Quit?", "Leave the date?", "Yes", "No");
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.showDialogMsg("Quit?", "Leave the date?", "Yes", "No");
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // In two-button dialogs the positive click reports 1 and the negative click 0, in entries
        // 1 and 2.
        assertEquals(1, awaitNative("dialogClicked", 3).get(1)[2]);
        assertEquals(0, nativeCalls("dialogClicked").get(2)[2]);

        activity.openExitDialog();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNative("exit");
        settle();
        // Confirming the exit dialog calls nativeOnExitButtonPressed and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailAndUrlStartTheirIntents() {
        assertTrue(activity.sendEmail("help@example.com", "Hi", "plain body", false));
        Intent plain = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, plain.getAction());
        // The data is a bare mailto: and the address travels in EXTRA_EMAIL.
        assertEquals("mailto:", plain.getDataString());
        assertArrayEquals(new String[] {"help@example.com"}, plain.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", plain.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("plain body", plain.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.sendEmail("help@example.com", "Hi", "<b>bold</b> body", true));
        Spanned html = (Spanned) shadowOf(activity).getNextStartedActivityForResult().intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // With the HTML flag the body becomes styled text, and toString drops the tags.
        assertEquals("bold body", html.toString());

        activity.openURL("https://example.com/help");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/help", web.getDataString());
    }

    @Test
    public void vibrateClampsAndRespectsSilentMode() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        activity.vibrate(-5, true);
        // A negative duration is clamped to 0.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        activity.vibrate(15000, false);
        // Durations above the limit are clamped to 10000 ms.
        assertEquals(10000, shadowOf(vibrator).getMilliseconds());
        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        activity.vibrate(300, false);
        // In silent mode with false as the second argument nothing vibrates, so the last duration
        // stays.
        assertEquals(10000, shadowOf(vibrator).getMilliseconds());
        activity.vibrate(300, true);
        // Passing true vibrates despite silent mode.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void copyFileCopiesAnAssetOverAnOlderCopy() throws Exception {
        // CopyFile is private, hence the reflection.
        Method copyFile = DSMainActivity.class.getDeclaredMethod("CopyFile", String.class);
        copyFile.setAccessible(true);
        File copy = new File(activity.getExternalFilesDir(null), "level1.txt");
        // A stale copy written first must be replaced by the asset's contents.
        Files.write(copy.toPath(), "old".getBytes());
        copyFile.invoke(activity, "level1.txt");
        assertEquals("level one\n", new String(Files.readAllBytes(copy.toPath())));
        copyFile.invoke(activity, "missing.txt");
        // A missing asset leaves no file behind.
        assertFalse(new File(activity.getExternalFilesDir(null), "missing.txt").exists());
    }
}
