package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonRecord;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.question.ApiRequestClient;
import session.UserSession;

/**
 * The activity feed on the event server: posts, their comments, likes and reports. Each call
 * blocks, so it is made off the main thread; a failure gives null.
 */
public class PostDataProvider {

    private static final String TAG = "PostDataProvider";

    /** Gets the two results of a call, on the main thread. */
    public interface ResultCallback {
        void onResult(Object original, Object changed);
    }

    /** The post as the signed-in user sees it (Like is theirs); null when there is no such post. */
    public JsonRecord getPost(Context context, String postId) {
        Map<String, String> params = params(context);
        params.put("postid", postId);
        return JsonRecord.parse(call(context, "feed/post", params, false));
    }

    /** One page of the post's comments, oldest first, from offset. */
    public List<JsonRecord> getComments(Context context, String postId, String offset) {
        Map<String, String> params = params(context);
        params.put("postid", postId);
        params.put("offset", offset);
        return list(call(context, "feed/comments", params, false));
    }

    /** Likes or unlikes the post for the signed-in user; the callback gets the post and the changed post. */
    public void toggleLike(Context context, final JsonRecord post, final ResultCallback callback) {
        Map<String, String> params = params(context);
        params.put("postid", post.get("PostId"));
        final JsonRecord changed = JsonRecord.parse(call(context, "feed/like", params, true));
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(post, changed));
    }

    /** Adds the signed-in user's comment to the post; the comment's JSON, or null. */
    public String addComment(Context context, String postId, String text) {
        Map<String, String> params = params(context);
        params.put("postid", postId);
        params.put("text", text);
        String json = call(context, "feed/comment", params, true);
        return parseComment(json) != null ? json : null;
    }

    public JsonRecord parseComment(String json) {
        return JsonRecord.parse(json);
    }

    /** The people who liked the post, latest first. */
    public List<JsonRecord> getLikes(Context context, String postId) {
        Map<String, String> params = params(context);
        params.put("postid", postId);
        return list(call(context, "feed/likes", params, false));
    }

    /** The event's posts that carry #hashtag, latest first. */
    public List<JsonRecord> getHashtagPosts(Context context, String hashtag) {
        Map<String, String> params = params(context);
        params.put("tag", hashtag);
        return list(call(context, "feed/hashtag", params, false));
    }

    /** Reports a post or comment for reason; true when the server took it. */
    public boolean report(Context context, JsonRecord item, String reason) {
        Map<String, String> params = params(context);
        params.put("postid", item.get("PostId"));
        params.put("reason", reason);
        return JsonRecord.parse(call(context, "feed/report", params, true)) != null;
    }

    private static Map<String, String> params(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("eventid", EventManager.getInstance().getEventId());
        params.put("registrantid", UserSession.isLoggedIn(context) ? UserSession.getRegistrantId(context) : "");
        return params;
    }

    private static String call(Context context, String path, Map<String, String> params, boolean post) {
        try {
            ApiRequestClient client = new ApiRequestClient(context);
            return post ? client.post(path, params) : client.get(path, params);
        } catch (IOException e) {
            AppLog.Logger.error(TAG, path + ": " + e);
            return null;
        }
    }

    private static List<JsonRecord> list(String json) {
        if (json == null) return null;
        try {
            JSONArray rows = new JSONArray(json);
            List<JsonRecord> records = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++)
                records.add(new JsonRecord(rows.getJSONObject(i)));
            return records;
        } catch (JSONException e) {
            AppLog.Logger.error(TAG, String.valueOf(e));
            return null;
        }
    }
}
