/*
 * Connects the Facebook SDK to native game code. It handles login, the player's name, the friend
 * list, avatar downloads, game requests and purchase logging, and reports each result through the
 * native methods at the end of the class. The constructor sets up SDK logging. onCreate must run
 * before onActivityResult or any request dialog, because it creates the shared callbackManager.
 * Friend lists and avatars arrive on SDK or AsyncTask threads and go to GameLoop.RunOnNextTick
 * before the native call. Received requests build up in receivedRequests over paged calls, become
 * one batch of deletes, and the ICE senders reach native code after that batch completes.
 */
package com.seldera.dating;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.seldera.gear.GameLoop;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    private static final String TAG = "Facebook";

    /**
     * Serves as the context for the event logger, login and request dialogs, and as the way to run
     * work on the UI thread.
     */
    private final DSMainActivity activity;

    /**
     * Stays null until onCreate, so onActivityResult called before onCreate would throw
     * NullPointerException.
     */
    private CallbackManager callbackManager = null;
    private AppEventsLogger appEventsLogger;

    public Facebook(DSMainActivity activity) {
        this.activity = activity;
        appEventsLogger = AppEventsLogger.newLogger(this.activity);

        // Verbose SDK output and app-event logging are turned on only when native code reports
        // that debug events are enabled.
        if (this.activity.nativeAreFBDebugEventsEnabled()) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        // The app is activated for event logging only when the SDK's automatic app-event flag is
        // on.
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            AppEventsLogger.activateApp(activity.getApplication());
        }

        FacebookSdk.fullyInitialize();
    }

    public void onCreate() {
        callbackManager = CallbackManager.Factory.create();

        // Login results reach loginCallback only when onActivityResult passes them through this
        // same callbackManager.
        LoginManager.getInstance().registerCallback(
            callbackManager,
            loginCallback
        );

        // Refreshing at startup logs the user out, and tells native code, if the stored token can
        // no longer be refreshed.
        refreshFBToken();

        //needed only to get the player name as soon as it becomes available.
        ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {

                // A null profile, as after logout, is sent as an empty name, so native code always
                // gets a string.
                if (currentProfile != null) {
                    nativeOnPlayerNameReceived(currentProfile.getFirstName());
                }
                else {
                    nativeOnPlayerNameReceived("");
                }
            }
        };

        // A valid token with no cached profile starts a profile fetch on the UI thread; when it
        // arrives, the tracker above passes the first name on.
        if (isLoggedIn()) {
            if (Profile.getCurrentProfile() == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Profile.fetchProfileForCurrentAccessToken();
                    }
                });
            }
        }
    }

    /**
     * Must be called from the activity's onActivityResult, or login and game request dialog
     * results never reach their callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login() {
        // Requests only the public_profile read permission; the outcome arrives later through
        // loginCallback.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void logout() {
        // Clears the SDK session first and then notifies native code; token refresh failure also
        // takes this path.
        LoginManager.getInstance().logOut();
        nativeOnFBLoggedOut();
    }

    public boolean isLoggedIn() {
        // True only when a current token exists and has not expired.
        return AccessToken.isCurrentAccessTokenActive();
    }

    public String getUserID() {
        // Returns an empty string rather than null when logged out.
        if (isLoggedIn()) {
            return AccessToken.getCurrentAccessToken().getUserId();
        } else {
            return "";
        }
    }

    public String getUserFirstName() {
        // Empty when logged out, or when no profile has been fetched yet, as happens just after
        // login before the tracker fires.
        if (isLoggedIn() && Profile.getCurrentProfile() != null) {
            return Profile.getCurrentProfile().getFirstName();
        }
        else {
            return "";
        }
    }

    public void fetchFBFriendList() {
        // When logged out this returns without any native call, so native code receives no
        // response at all.
        if (!isLoggedIn()) {
            return;
        }

        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(
                            final JSONArray array,
                            GraphResponse response) {

                        // A null array means the request failed, and no native call is made;
                        // otherwise the JSON array goes over as text.
                        if (array != null) {
                            GameLoop.RunOnNextTick(new Runnable() {
                                @Override
                                public void run() {
                                    nativeFriendListResponse(array.toString());
                                }
                            });
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Asks only for first_name, with at most 50 friends; later pages are not requested.
        parameters.putString("fields", "first_name");
        parameters.putString("limit", "50");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void fetchFBAvatar(String id) {
        // Each call starts its own task, which carries the id so the native response can be
        // matched to the right friend.
        ImageFetcher task = new ImageFetcher(id);
        task.execute("https://graph.facebook.com/" + id + "/picture?type=normal");
    }

    /**
     * Downloads one picture off the UI thread, decodes it, flips it vertically and returns its raw
     * pixels. The background step writes width and height into fields, and onPostExecute reads
     * them after it.
     */
    class ImageFetcher extends AsyncTask<String, Void, byte[]> {
        private String id = null;
        private int width = 0;
        private int height = 0;

        public ImageFetcher(String id) {
            this.id = id;
        }

        /**
         * Scaling Y by -1 turns the picture upside down, so the first row of the pixel buffer
         * holds the picture's bottom row.
         */
        private Bitmap flipYBitmap(Bitmap bitmap) {
            Matrix matrix = new Matrix();
            matrix.postScale(1f, -1f);
            return Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        @Override
        protected byte[] doInBackground(String... params) {
            try {
                // Only the first URL argument is used; any exception becomes a null result.
                return fetchBitmap(params[0]);
            }
            catch (Exception e) {
                Log.d(TAG, "Friend texture connection failed! " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(final byte[] buffer) {
            // A cancelled task or a failed download produces no native call.
            if (isCancelled() || buffer == null) return;

            GameLoop.RunOnNextTick(new Runnable() {
                @Override
                public void run() {
                    // width and height were set in doInBackground, which finishes before
                    // onPostExecute starts, so they hold the decoded size here.
                    nativeFBAvatarResponse(buffer, width, height, id);
                }
            });
        }

        private byte[] fetchBitmap(String url) {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed so that the final image can be read.
                connection.setInstanceFollowRedirects(true);

                int status = connection.getResponseCode();

                // Any status other than 200 returns null, and the caller then skips the native
                // call.
                if (status != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                InputStream inputStream = connection.getInputStream();
                if (inputStream == null) {
                    return null;
                }

                // decodeStream returns null for data it cannot decode; the flip then throws, and
                // the catch below returns null.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                bitmap = flipYBitmap(bitmap);
                inputStream.close();

                width = bitmap.getWidth();
                height = bitmap.getHeight();

                // making byte array
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
                // The buffer is sized by getByteCount, in the bitmap's own pixel layout; for
                // example, a 100 by 100 ARGB_8888 bitmap gives 40000 bytes, four per pixel.
                bitmap.copyPixelsToBuffer(byteBuffer);

                return byteBuffer.array();
            }
            catch (Exception ignored) {
                return null;
            }
            finally {
                // The connection is released on every path, including the early null returns.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }


    /**
     * Filled one page at a time by requestFromGraphPath and cleared in processReceivedFBRequests
     * once the delete batch is built.
     */
    private List<JSONObject> receivedRequests = new ArrayList<>();
    /**
     * Holds the sender ids of deleted ICE requests; as a set, it reports a sender who sent several
     * requests only once per batch.
     */
    private Set<String> iceSenders = new HashSet<>();

    public void inviteFBFriends() {
        if (!isLoggedIn()) {
            return;
        }
        // The dialog is built and shown on the UI thread; if canShow is false, nothing happens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameRequestDialog.canShow()) {
                    GameRequestDialog requestDialog = new GameRequestDialog(activity);
                    // A null callback means the result of the invite is never reported.
                    requestDialog.registerCallback(callbackManager, null);

                    GameRequestContent.Builder gameRequestContent =
                            new GameRequestContent.Builder();

                    gameRequestContent.setMessage("Invitation");

                    requestDialog.show(gameRequestContent.build());
                }
            }
        });
    }

    public void sendIceToFBFriend(final String id) {
        if (!isLoggedIn()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameRequestDialog.canShow()) {
                    GameRequestDialog requestDialog = new GameRequestDialog(activity);

                    // The outcome goes to gameRequestCallback, which passes the first recipient to
                    // native code on success.
                    requestDialog.registerCallback(callbackManager, gameRequestCallback);

                    GameRequestContent.Builder gameRequestContent =
                            new GameRequestContent.Builder();

                    // processReceivedFBRequests uses this "ICE" data tag to tell ice apart from
                    // other requests.
                    gameRequestContent.setData("ICE");
                    gameRequestContent.setMessage("Here's some ice. Happy blending!");

                    gameRequestContent.setRecipients(Collections.singletonList(id));

                    requestDialog.show(gameRequestContent.build());
                }
            }
        });
    }

    /**
     * Reads every pending app request, deletes each one, and after all the deletes finish, sends
     * the senders of ICE requests to native code.
     */
    public void processReceivedFBRequests() {
        if (!isLoggedIn()) {
            return;
        }

        Bundle parameters = new Bundle();
        parameters.putString("fields", "from,id,data");

        requestFromGraphPath("me/apprequests", parameters, new CustomGraphRequestCallback() {
            @Override
            public void onComplete() {

                // onComplete runs only after the last page, so by now the list holds the requests
                // from every page.
                if (receivedRequests != null && !receivedRequests.isEmpty()) {
                    GraphRequestBatch graphRequestBatch = null;

                    for (JSONObject request : receivedRequests) {
                        Log.d(TAG, "Received request. Processing...");
                        try {
                            // A request with no data, such as an invite, is deleted and gives no
                            // ice; getString throws when from or id is missing, so such a request
                            // is logged and skipped, and it is never deleted.
                            boolean iceReceived = request.optString("data").equals("ICE");
                            String senderID = request.getJSONObject("from").getString("id");

                            GraphRequest deleteRequest = GraphRequest.newDeleteObjectRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    request.getString("id"),
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            if (response.getError() != null) {
                                                Log.d(TAG, "Delete game request error: " +
                                                        response.getError().getErrorMessage());
                                                return;
                                            }

                                            // A sender is recorded only after its delete succeeds,
                                            // so a failed delete gives no ice.
                                            if (iceReceived) {
                                                Log.d(TAG, "Request was deleted. Also trying to " +
                                                        "register ice sender");
                                                iceSenders.add(senderID);
                                            }
                                        }
                                    });
                            // The batch is created lazily, so nothing is sent when every request
                            // failed to parse.
                            if (graphRequestBatch == null) {
                                graphRequestBatch = new GraphRequestBatch();
                            }
                            graphRequestBatch.add(deleteRequest);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (graphRequestBatch != null && !graphRequestBatch.isEmpty()) {
                        graphRequestBatch.addCallback(new GraphRequestBatch.Callback() {
                            @Override
                            public void onBatchCompleted(GraphRequestBatch graphRequests) {
                                Log.d(TAG, "Graph request connection fully finished");
                                // The set becomes an array and is then cleared. For example, two
                                // ICE requests from one sender and one from another give two ids.
                                nativeProcessIceSenders(iceSenders.toArray(new String[0]));
                                iceSenders.clear();
                            }
                        });

                        graphRequestBatch.executeAsync();
                    }

                    // Clearing here does not affect the pending deletes, because each callback
                    // captured its own local values.
                    receivedRequests.clear();
                }
            }

            @Override
            public void onError(FacebookRequestError error) {
                // Errors are only logged; native code is not told.
                Log.d(TAG, "Receiving requests error ---- " + error.getErrorMessage());
            }
        });
    }

    /**
     * Fetches one page of path and appends its data objects to receivedRequests. While an after
     * cursor remains, it calls itself with that cursor. The callback fires once: onError for the
     * first page that fails, or onComplete after the last page.
     */
    private void requestFromGraphPath(final String path, Bundle parameters,
                                      final CustomGraphRequestCallback callback) {

        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                path,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        if (response.getError() != null) {
                            if (callback != null) {
                                callback.onError(response.getError());
                            }
                            return;
                        }
                        // Array entries that are not objects are skipped.
                        JSONArray data = response.getJSONObject().optJSONArray("data");
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject element = data.optJSONObject(i);
                                if (element != null) {
                                    receivedRequests.add(element);
                                }
                            }
                        }

                        String afterStr = null;
                        JSONObject paging = response.getJSONObject().optJSONObject("paging");
                        // A next link together with cursors means another page exists, and its
                        // after cursor says where that page starts.
                        if (paging != null && !paging.isNull("next") && !paging.isNull("cursors")) {
                            JSONObject cursors = paging.optJSONObject("cursors");
                            afterStr = cursors.optString("after");
                        }

                        if (afterStr != null && !afterStr.isEmpty()) {

                            Bundle params = new Bundle();
                            // Follow-up pages always request from,id,data, whatever parameters the
                            // first call used.
                            params.putString("fields", "from,id,data");
                            params.putString("after", afterStr);

                            requestFromGraphPath(path, params, callback);
                        }
                        else {
                            // Reached when no next page exists or the cursor is empty.
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                }
        });
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Completion hooks for requestFromGraphPath: exactly one of the two is called per top-level
     * request.
     */
    interface CustomGraphRequestCallback {
        void onComplete();
        void onError(FacebookRequestError error);
    }

    public void refreshFBToken() {
        if (!isLoggedIn()) {
            return;
        }
        // Success does nothing; failure calls logout, which also notifies native code.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException ex) {
                logout();
            }
        });
    }

    /**
     * On success, passes the first recipient of the sent request to native code; cancel and error
     * are only logged.
     */
    private FacebookCallback<GameRequestDialog.Result> gameRequestCallback =
            new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    Log.d(TAG, "Game request result: " + result.toString());
                    // Uses index 0 because sendIceToFBFriend always sets exactly one recipient.
                    nativeOnSendIceSuccess(result.getRequestRecipients().get(0));
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Game request canceled");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "Game request error: " + error.getMessage());
                }
            };

    /**
     * Only a successful login reaches native code; cancel and error are only logged.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "FB Success!\n" );
            nativeOnFBLoggedIn();
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "FB user canceled!\n");
        }

        @Override
        public void onError(FacebookException exception) {
            Log.d(TAG, "Error while connecting to facebook.. " + exception.getMessage());
        }
    };

    /**
     * Checks the price and the currency code before logging, and returns with an error log if
     * either is invalid.
     */
    public void logPurchase(double priceValue, String currencyCode, String environment) {

        BigDecimal priceDecimal;
        try {
            // BigDecimal.valueOf throws NumberFormatException for NaN or infinity, which ends the
            // method here.
            priceDecimal = BigDecimal.valueOf(priceValue);
        }
        catch (Exception e) {
            Log.e(TAG, "logPurchase: received wrong price! price = " + priceValue);
            e.printStackTrace();
            return;
        }

        Currency currency;
        try {
            // Throws for a null code or one that is not an ISO 4217 code; for example, "USD"
            // passes.
            currency = Currency.getInstance(currencyCode);
        }
        catch (Exception e) {
            Log.e(TAG, "logPurchase: received wrong currency! currency = " + currencyCode);
            e.printStackTrace();
            return;
        }

        // The Environment parameter is attached only when it is a non-empty string.
        if (environment != null && environment.length() > 0) {
            Bundle parameters = new Bundle();
            parameters.putString("Environment", environment);
            appEventsLogger.logPurchase(priceDecimal, currency, parameters);
        }
        else {
            appEventsLogger.logPurchase(priceDecimal, currency);
        }
    }

    /**
     * These are native entry points; each one receives the result of the Java operation above that
     * calls it.
     */
    native void nativeOnFBLoggedIn();

    native void nativeOnFBLoggedOut();

    native void nativeOnPlayerNameReceived(String playerName);

    native void nativeFriendListResponse(String friendList);

    /**
     * The bytes are the flipped bitmap's pixels, width and height give its size, and the last
     * argument is the id passed to fetchFBAvatar.
     */
    native void nativeFBAvatarResponse(byte[] byteArray, int width, int height,
                                       String id);

    native void nativeProcessIceSenders(String[] senders);

    /**
     * The argument it receives is the first recipient id from the dialog result.
     */
    native void nativeOnSendIceSuccess(String recipientID);

}
