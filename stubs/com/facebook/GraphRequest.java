/* Stand-in for the Facebook SDK's GraphRequest: Graph API requests answered, posted, from the
 * stand-in's data (see StandInData): me/friends, me/apprequests, and deleting an app request. */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Answers only me/friends, me/apprequests and deletes of held app requests, computed from
 * StandInData instead of sent to the Graph API; any other path gives an error response, and so
 * does a token that is not the current one.
 */
public class GraphRequest {
    private static final int PAGE_SIZE = 25;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final boolean delete;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.delete = delete;
        this.callback = callback;
    }

    /** Answers the friends in the response's "data" array, or null with the error. */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken,
                                                   final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", false, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    JSONObject body = response.getJSONObject();
                    callback.onCompleted(body != null ? body.optJSONArray("data") : null, response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath,
                                                   Callback callback) {
        return new GraphRequest(accessToken, graphPath, false, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id,
                                                      Callback callback) {
        return new GraphRequest(accessToken, id, true, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // Performs the request on the main thread itself, while the SDK does its work on a
        // background thread and only calls back on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                complete(execute());
            }
        });
    }

    void complete(GraphResponse response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    /** Computes the answer from the data, as the service would at this moment. */
    GraphResponse execute() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return error("Error validating access token: the token is not the current active one");
        }
        try {
            if (delete) {
                if (StandInData.deleteRequest(graphPath)) {
                    return new GraphResponse(new JSONObject().put("success", true), null);
                }
                return error("Unsupported delete request: object with ID '" + graphPath + "' does not exist");
            }
            if (graphPath.equals("me/friends")) {
                return page(StandInData.friends());
            }
            if (graphPath.equals("me/apprequests")) {
                return page(StandInData.requestsTo(accessToken.getUserId()));
            }
            return error("Unknown path components: /" + graphPath);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One page of items: "limit" of them (25 unless asked), starting after the item whose id is the
     * "after" cursor, each with only the asked "fields" and its id.
     */
    private GraphResponse page(List<JSONObject> items) throws JSONException {
        String limitParameter = parameters.getString("limit");
        int limit = limitParameter != null ? Integer.parseInt(limitParameter) : PAGE_SIZE;

        int start = 0;
        String after = parameters.getString("after");
        if (after != null) {
            start = indexOf(items, after) + 1;
            if (start == 0) {
                return error("Invalid cursor: " + after);
            }
        }
        int end = Math.max(start, Math.min(items.size(), start + limit));

        JSONArray data = new JSONArray();
        for (int i = start; i < end; i++) {
            data.put(withFields(items.get(i)));
        }
        JSONObject body = new JSONObject().put("data", data);

        if (end > start && end < items.size()) {
            // The cursor is simply the id of the page's last item, where the Graph API hands out
            // opaque cursors; for example 60 friends with limit 25 give items 0-24, 25-49, then
            // 50-59 with no paging.
            String cursor = items.get(end - 1).getString("id");
            Uri.Builder next = new Uri.Builder().scheme("https").authority("graph.facebook.com")
                    .path("/" + graphPath);
            for (String key : parameters.keySet()) {
                if (!key.equals("after") && !key.equals("limit")) {
                    next.appendQueryParameter(key, String.valueOf(parameters.get(key)));
                }
            }
            next.appendQueryParameter("limit", String.valueOf(limit));
            next.appendQueryParameter("after", cursor);
            body.put("paging", new JSONObject()
                    .put("cursors", new JSONObject().put("after", cursor))
                    .put("next", next.build().toString()));
        }
        return new GraphResponse(body, null);
    }

    private static int indexOf(List<JSONObject> items, String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).optString("id"))) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject withFields(JSONObject item) throws JSONException {
        JSONObject result = new JSONObject().put("id", item.getString("id"));
        String fields = parameters.getString("fields");
        if (fields != null) {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (item.has(field)) {
                    result.put(field, item.get(field));
                }
            }
        }
        return result;
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
