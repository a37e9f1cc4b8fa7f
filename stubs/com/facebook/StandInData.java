/* Part of the Facebook SDK stand-in (not an SDK class): the account, friends and app requests the
 * stand-in serves, read from data.json or the file named by system property "stubs.facebook.data". */
package com.facebook;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class StandInData {
    private static final String TAG = "FacebookSDK";
    private static final String PROPERTY = "stubs.facebook.data";

    private static boolean loaded = false;
    private static String loadedFrom;
    private static JSONObject account;
    private static List<JSONObject> friends;
    // Every app request the service holds, each with its recipient under "to".
    private static List<JSONObject> requests;
    private static int nextRequestNumber = 1;

    private StandInData() {
    }

    /** Reads the data the first time, and again whenever the system property names another file. */
    private static void load() {
        String path = System.getProperty(PROPERTY);
        if (loaded && Objects.equals(path, loadedFrom)) {
            return;
        }
        try {
            byte[] bytes;
            if (path != null) {
                bytes = Files.readAllBytes(Paths.get(path));
            } else {
                try (InputStream in = StandInData.class.getResourceAsStream("/com/facebook/data.json")) {
                    bytes = in.readAllBytes();
                }
            }
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            account = root.getJSONObject("account");
            friends = objects(root, "friends");
            requests = objects(root, "requests");
            // The file's requests are those addressed to its account.
            for (JSONObject request : requests) {
                if (!request.has("to")) {
                    request.put("to", new JSONObject().put("id", account.getString("id")));
                }
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Cannot read Facebook stand-in data" + (path != null ? " " + path : ""), e);
        }
        loadedFrom = path;
        loaded = true;
    }

    private static List<JSONObject> objects(JSONObject root, String name) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (root.has(name)) {
            for (int i = 0; i < root.getJSONArray(name).length(); i++) {
                list.add(root.getJSONArray(name).getJSONObject(i));
            }
        }
        return list;
    }

    static synchronized String accountId() {
        load();
        return account.optString("id");
    }

    static synchronized String accountFirstName() {
        load();
        return account.optString("first_name");
    }

    static synchronized List<JSONObject> friends() {
        load();
        return new ArrayList<>(friends);
    }

    static synchronized List<JSONObject> requestsTo(String userId) {
        load();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : requests) {
            JSONObject to = request.optJSONObject("to");
            if (to != null && userId.equals(to.optString("id"))) {
                list.add(request);
            }
        }
        return list;
    }

    /** Removes the request with this id; false when no such request is held. */
    static synchronized boolean deleteRequest(String id) {
        load();
        for (JSONObject request : requests) {
            if (id.equals(request.optString("id"))) {
                requests.remove(request);
                Log.i(TAG, "DELETE app request " + id);
                return true;
            }
        }
        return false;
    }

    /** Signs the data's account in: a new current token, and the profile from the data. */
    public static synchronized AccessToken signIn() {
        load();
        AccessToken token = new AccessToken(accountId());
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(accountFirstName()));
        return token;
    }

    public static void signOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Adds one app request from the account to each recipient, as the request dialog sends it. */
    public static synchronized void sendRequest(String data, String message, List<String> recipients) {
        load();
        String number;
        do {
            number = String.valueOf(nextRequestNumber++);
        } while (holdsRequestNumber(number));
        try {
            for (String recipient : recipients) {
                JSONObject request = new JSONObject();
                request.put("id", number + "_" + recipient);
                request.put("from", new JSONObject().put("id", accountId()).put("name", accountFirstName()));
                request.put("to", new JSONObject().put("id", recipient));
                if (data != null) {
                    request.put("data", data);
                }
                if (message != null) {
                    request.put("message", message);
                }
                requests.add(request);
                Log.i(TAG, "POST app request " + request);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean holdsRequestNumber(String number) {
        for (JSONObject request : requests) {
            if (request.optString("id").startsWith(number + "_")) {
                return true;
            }
        }
        return false;
    }
}
