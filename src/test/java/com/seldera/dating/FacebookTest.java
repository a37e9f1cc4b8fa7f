/*
 * Tests the activity's Facebook login, profile, friend list, avatar, requests and purchase logging
 * by their native calls and by the lines the Facebook SDK writes to the FacebookSDK log tag. Each
 * test starts and ends logged out, and logIn returns only after the fbLoggedIn native call. One
 * test points the stubs.facebook.data property at a JSON file of its own, and the After method
 * clears the property. Two extra shadows record the game request dialog's contents while still
 * showing it, and rebuild bitmaps made through a matrix pixel by pixel. servePictures installs a
 * process-wide URL handler that answers graph.facebook.com with the picture bytes.
 */
package com.seldera.dating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.facebook.login.LoginManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Config(shadows = {FacebookTest.RequestDialogShown.class, FacebookTest.MatrixBitmaps.class})
public class FacebookTest extends AppTestBase {
    // URL.setURLStreamHandlerFactory throws if it is called a second time in one JVM, so this flag
    // keeps later tests from calling it again.
    private static boolean urlHandlerSet = false;
    // volatile because the test thread writes it, while the connection reads it on whichever
    // thread fetches the avatar.
    private static volatile byte[] picture;

    @Before
    public void startLoggedOut() {
        LoginManager.getInstance().logOut();
        // Clearing after logOut keeps callbacks from this logout out of the test's counts.
        calls.clear();
    }

    @After
    public void logOutAndRestoreData() {
        LoginManager.getInstance().logOut();
        // Later tests then read the default data again after a test has pointed the property at
        // its own file.
        System.clearProperty("stubs.facebook.data");
    }

    private void logIn() throws InterruptedException {
        activity.facebookLogin();
        awaitNative("fbLoggedIn");
    }

    private static List<String> sdkLog(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private static Object lastCall(String name) {
        List<Object[]> found = nativeCalls(name);
        // The latest entry is used because login and logout each send a player name; index 2 holds
        // the first argument.
        return found.get(found.size() - 1)[2];
    }

    @Test
    public void loginAndLogoutReachNativeCodeWithTheProfile() throws Exception {
        logIn();
        settle();
        assertTrue(activity.isFacebookLoggedIn());
        assertEquals("100001", activity.getFacebookUserID());
        assertEquals("Alex", activity.getFacebookUserFirstName());
        assertEquals("Alex", lastCall("playerName"));
        activity.facebookLogout();
        awaitNative("fbLoggedOut");
        settle();
        // After logout, the player name sent to native code is empty.
        assertEquals("", lastCall("playerName"));
        assertFalse(activity.isFacebookLoggedIn());
        assertEquals("", activity.getFacebookUserID());
        assertEquals("", activity.getFacebookUserFirstName());
    }

    @Test
    public void friendListReachesNativeCodeAsJsonOnlyWhenLoggedIn() throws Exception {
        activity.fetchFBFriendList();
        settle();
        // Before login no friends call arrives, even after settling.
        assertTrue(nativeCalls("friends").isEmpty());
        logIn();
        activity.fetchFBFriendList();
        assertEquals("[{\"id\":\"100002\",\"first_name\":\"Bea\"},{\"id\":\"100003\",\"first_name\":\"Chris\"},"
                + "{\"id\":\"100004\",\"first_name\":\"Dana\"}]", awaitNative("friends")[0]);
    }

    @Test
    public void avatarReachesNativeCodeFlippedWithSizeAndId() throws Exception {
        // A 1-wide, 2-tall bitmap: white on the top row, transparent on the bottom.
        Bitmap bitmap = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.WHITE);
        bitmap.setPixel(0, 1, Color.TRANSPARENT);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        picture = png.toByteArray();
        servePictures();
        activity.fetchFBAvatar("100002");
        Object[] avatar = awaitNative("avatar");
        // Four bytes per pixel, with the transparent bottom row first and the white row after it,
        // which shows the rows arrive vertically flipped.
        assertArrayEquals(new byte[] {0, 0, 0, 0, -1, -1, -1, -1}, (byte[]) avatar[0]);
        // The width 1, the height 2 and the requested id follow the pixels.
        assertEquals(Arrays.asList(1, 2, "100002"), Arrays.asList(avatar[1], avatar[2], avatar[3]));
    }

    @Test
    public void iceToAFriendReachesNativeCodeAndInviteShowsTheRequestDialog() throws Exception {
        logIn();
        activity.sendIceToFBFriend("100003");
        assertEquals("100003", awaitNative("iceSent")[0]);
        activity.inviteFBFriends();
        // The ice send shows the first request dialog and the invite shows the second; indexes 2
        // and 3 are that dialog's message and recipients.
        Object[] shown = awaitNative("requestDialog", 2).get(1);
        assertEquals(Arrays.asList("Invitation", null), Arrays.asList(shown[2], shown[3]));
    }

    @Test
    public void receivedRequestsAreAllDeletedOverPagesAndEachIceSenderReachesNativeCodeOnce() throws Exception {
        JSONArray requests = new JSONArray();
        // 30 requests, with the sender chosen by i mod 4 among "200" to "203"; every i mod 4 == 3
        // is a GIFT, so only 200, 201 and 202 send ICE. For example, i = 7 gives sender "203" with
        // GIFT.
        for (int i = 0; i < 30; i++) {
            requests.put(new JSONObject().put("id", i + "_100001").put("data", i % 4 == 3 ? "GIFT" : "ICE")
                    .put("from", new JSONObject().put("id", "20" + i % 4)));
        }
        Path data = Files.createTempFile("facebook", ".json");
        data.toFile().deleteOnExit();
        Files.writeString(data, new JSONObject().put("requests", requests)
                .put("account", new JSONObject().put("id", "100001").put("first_name", "Alex")).toString());
        System.setProperty("stubs.facebook.data", data.toString());
        logIn();
        activity.processReceivedFBRequests();
        String[] senders = (String[]) awaitNative("iceSenders")[0];
        Arrays.sort(senders);
        assertArrayEquals(new String[] {"200", "201", "202"}, senders);
        // One DELETE log line per request, gifts included, for all 30.
        assertEquals(30, sdkLog("DELETE app request").size());
        settle();
        // After settling there is still only one iceSenders call, so the three senders reach
        // native code in a single call.
        assertEquals(1, nativeCalls("iceSenders").size());
    }

    @Test
    public void purchaseIsLoggedWithFacebookAndAWrongPriceOrCurrencyIsRefused() {
        activity.registerPurchase(4.99, "USD", "prod1");
        // A NaN amount, an unknown currency code and a null currency each log nothing, so only the
        // first purchase appears.
        activity.registerPurchase(Double.NaN, "USD", "prod1");
        activity.registerPurchase(4.99, "XYZ", "prod1");
        activity.registerPurchase(4.99, null, "prod1");
        assertEquals(Arrays.asList("logPurchase amount=4.99 currency=USD parameters={Environment=prod1}"),
                sdkLog("logPurchase"));
    }

    @Test
    public void purchaseEnvironmentIsAddedOnlyWhenNonEmpty() {
        activity.registerPurchase(1.5, "EUR", "");
        // Both the empty and the null environment give empty parameters; the int 2 is logged as
        // 2.0 because the amount is a double.
        activity.registerPurchase(2, "EUR", null);
        assertEquals(Arrays.asList("logPurchase amount=1.5 currency=EUR parameters={}",
                "logPurchase amount=2.0 currency=EUR parameters={}"), sdkLog("logPurchase"));
    }

    /** Serves `picture` for graph.facebook.com; other hosts keep the JDK's handler (inherited from `network`). */
    private static synchronized void servePictures() throws IOException {
        if (urlHandlerSet) {
            return;
        }
        urlHandlerSet = true;
        URL network = new URL("https://example.com/");
        // Returning null for other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().equals("graph.facebook.com")) {
                    // Resolving against network, which was created before the factory was set,
                    // reuses the JDK's https handler, so other hosts still reach the network.
                    return new URL(network, url.toString()).openConnection();
                }
                // A connection that reports 200 and streams the picture bytes without touching the
                // network.
                return new HttpURLConnection(url) {
                    @Override public void connect() {}
                    @Override public int getResponseCode() { return HTTP_OK; }
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(picture); }
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
    }

    @Implements(GameRequestDialog.class)
    public static class RequestDialogShown {
        @RealObject GameRequestDialog dialog;

        @Implementation
        public void show(GameRequestContent content) {
            // Records the message and recipients, then calls the real show through the reflector's
            // @Direct method so the dialog still runs.
            record("requestDialog", content.getMessage(), content.getRecipients());
            reflector(Shown.class, dialog).show(content);
        }

        @ForType(GameRequestDialog.class)
        interface Shown {
            @Direct void show(GameRequestContent content);
        }
    }

    /** Legacy graphics (the only kind on Linux Arm) leave a bitmap made with a matrix without pixels: this maps them. */
    @Implements(Bitmap.class)
    public static class MatrixBitmaps extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
            // The bounds of the source rectangle after the matrix; for a 1x2 source and a matrix
            // scaling y by -1, (0,0,1,2) becomes (0,-2,1,0), so the output is 1x2 with top -2.
            RectF bounds = new RectF(0, 0, width, height);
            matrix.mapRect(bounds);
            Bitmap out = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), src.getConfig());
            float[] point = new float[2];
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // Pixel centres are mapped so that a flip lands inside a pixel rather than on
                    // its edge. With y scaled by -1, centre (0.5,0.5) goes to (0.5,-0.5), and
                    // subtracting top -2 gives row 1.
                    point[0] = i + .5f;
                    point[1] = j + .5f;
                    matrix.mapPoints(point);
                    out.setPixel((int) (point[0] - bounds.left), (int) (point[1] - bounds.top), src.getPixel(x + i, y + j));
                }
            }
            return out;
        }
    }
}
