package com.melvovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Part of the event server stand-in (EventServer): the activity feed, the sample's posts and
 * comments, held in memory and changed by the calls. Likes are kept per registrant, new comments
 * raise a post's ReplyCount, reports are kept.
 * GET /feed/post, /feed/comments (all up to offset and a page after), /feed/likes, /feed/hashtag;
 * POST /feed/like (toggles), /feed/comment, /feed/report.
 */
public class FeedHandler {

    static final int PAGE_SIZE = 10;

    private static List<JSONObject> posts, comments;
    private static Map<String, JSONObject> registrants;
    /** The reports received, each with postid, reason and registrantid. */
    public static final List<JSONObject> reports = new ArrayList<>();

    static synchronized void handle(HttpExchange exchange) throws Exception {
        if (posts == null)
            seed();
        Map<String, String> params = EventServer.params(exchange);
        String user = params.getOrDefault("registrantid", "");
        JSONObject post = find(params.get("postid"));
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/feed/hashtag")) {
            Pattern tag = Pattern.compile("#" + Pattern.quote(params.getOrDefault("tag", "")) + "\\b", Pattern.CASE_INSENSITIVE);
            JSONArray found = new JSONArray();
            for (int i = posts.size() - 1; i >= 0; i--)
                if (posts.get(i).optString("eventid").equals(params.get("eventid")) && tag.matcher(posts.get(i).optString("PostText")).find())
                    found.put(view(posts.get(i), user));
            EventServer.sendJson(exchange, found);
            return;
        }
        if (post == null) {
            EventServer.send(exchange, 404, "text/plain", "no such post".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean signedIn = registrants.containsKey(user);
        JSONArray likes = post.optJSONArray("likes");
        switch (path) {
            case "/feed/post":
                EventServer.sendJson(exchange, view(post, user));
                return;
            case "/feed/comments":
                List<JSONObject> replies = replies(post);
                JSONArray page = new JSONArray();
                int offset = Math.max(0, Integer.parseInt(params.getOrDefault("offset", "0")));
                // the comments up to offset and a page after them: the app replaces its list with each answer
                for (int i = 0; i < Math.min(replies.size(), offset + PAGE_SIZE); i++)
                    page.put(view(replies.get(i), user));
                EventServer.sendJson(exchange, page);
                return;
            case "/feed/likes":
                if (likes == null)
                    break;
                JSONArray likers = new JSONArray();
                for (int i = likes.length() - 1; i >= 0; i--)
                    likers.put(author(new JSONObject().put("RegistrantId", likes.getString(i))));
                EventServer.sendJson(exchange, likers);
                return;
            case "/feed/like":
                if (!signedIn || likes == null)
                    break;
                int at = indexOf(likes, user);
                if (at < 0)
                    likes.put(user);
                else
                    likes.remove(at);
                EventServer.sendJson(exchange, view(post, user));
                return;
            case "/feed/comment":
                String text = params.getOrDefault("text", "").trim();
                if (!signedIn || text.isEmpty())
                    break;
                JSONObject comment = new JSONObject().put("PostId", "c" + (comments.size() + 1))
                        .put("ParentId", post.getString("PostId")).put("RegistrantId", user)
                        .put("PostText", text).put("TimeStampCreated", now());
                comments.add(comment);
                EventServer.sendJson(exchange, view(comment, user));
                return;
            case "/feed/report":
                reports.add(new JSONObject().put("postid", post.getString("PostId"))
                        .put("reason", params.getOrDefault("reason", "")).put("registrantid", user));
                EventServer.sendJson(exchange, new JSONObject().put("status", "ok"));
                return;
        }
        EventServer.send(exchange, 403, "text/plain", "not allowed".getBytes(StandardCharsets.UTF_8));
    }

    private static void seed() throws Exception {
        registrants = new HashMap<>();
        JSONArray rows = SampleEvent.read("event").getJSONObject("app").getJSONArray("registrant");
        for (int i = 0; i < rows.length(); i++)
            registrants.put(rows.getJSONObject(i).getString("id"), rows.getJSONObject(i));
        JSONObject sample = EventServer.sample("feed");
        posts = list(sample.getJSONArray("posts"));
        comments = list(sample.getJSONArray("comments"));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    /** The post or comment with that id, or null. */
    private static JSONObject find(String id) throws JSONException {
        for (List<JSONObject> items : List.of(posts, comments))
            for (JSONObject item : items)
                if (item.getString("PostId").equals(id))
                    return item;
        return null;
    }

    private static List<JSONObject> replies(JSONObject post) throws JSONException {
        List<JSONObject> replies = new ArrayList<>();
        for (JSONObject comment : comments)
            if (comment.getString("ParentId").equals(post.getString("PostId")))
                replies.add(comment);
        return replies;
    }

    private static int indexOf(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getString(i).equals(value))
                return i;
        return -1;
    }

    /** The author's names and picture, from the registrant when there is one. */
    private static JSONObject author(JSONObject item) throws JSONException {
        JSONObject r = registrants.get(item.optString("RegistrantId"));
        if (r != null)
            item.put("FirstName", r.optString("firstname")).put("name", r.optString("name")).put("imageurl", r.optString("imageurl"));
        return item;
    }

    /** The post or comment as user sees it: with its author, and for a post its counts and user's like. */
    private static JSONObject view(JSONObject item, String user) throws JSONException {
        JSONObject view = author(new JSONObject(item.toString()));
        JSONArray likes = (JSONArray) view.remove("likes");
        if (likes == null)
            return view;
        String last = "";
        if (likes.length() > 0) {
            JSONObject liker = registrants.get(likes.getString(likes.length() - 1));
            last = (liker.optString("firstname") + " " + liker.optString("name")).trim();
        }
        return view.put("Like", indexOf(likes, user) >= 0 ? "1" : "0")
                .put("LikeCount", String.valueOf(likes.length())).put("LastLike", last)
                .put("ReplyCount", String.valueOf(replies(item).size()));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
