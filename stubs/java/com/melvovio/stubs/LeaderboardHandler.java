package com.melvovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the event server stand-in (EventServer): the ranking, the registrants of the sample event
 * ranked by their points, served a page at a time.
 */
public class LeaderboardHandler {

    static final int PAGE_SIZE = 50;

    /** Points by registrant id; a registrant without points is not ranked. */
    public static final JSONObject points = EventServer.sample("event").optJSONObject("points");

    /**
     * GET /leaderboard?eventid=&offset=: the top three, then the page of positions after offset
     * (negative: from the top) below them; nothing when no position follows offset. The app shows
     * each answer whole: the first three in its header, the rest in its list.
     */
    static synchronized void ranking(HttpExchange exchange) throws Exception {
        Map<String, String> params = EventServer.params(exchange);
        int offset = Math.max(0, Integer.parseInt(params.getOrDefault("offset", "0")));
        List<JSONObject> ranked = rank(params.get("eventid"));
        JSONArray page = new JSONArray();
        if (offset > 0 && offset >= ranked.size()) {
            EventServer.sendJson(exchange, page);
            return;
        }
        for (int i = 0; i < Math.min(3, ranked.size()); i++)
            page.put(ranked.get(i));
        for (int i = Math.max(3, offset); i < Math.min(ranked.size(), offset + PAGE_SIZE); i++)
            page.put(ranked.get(i));
        EventServer.sendJson(exchange, page);
    }

    private static List<JSONObject> rank(String eventId) throws Exception {
        JSONArray registrants = SampleEvent.read("event").getJSONObject("app").getJSONArray("registrant");
        List<JSONObject> ranked = new ArrayList<>();
        for (int i = 0; i < registrants.length(); i++) {
            JSONObject r = registrants.getJSONObject(i);
            if (!r.optString("eventid").equals(eventId) || !points.has(r.getString("id")))
                continue;
            ranked.add(new JSONObject()
                    .put("RegistrantId", r.getString("id"))
                    .put("FirstName", r.optString("firstname"))
                    .put("Name", r.optString("name"))
                    .put("ImageUrl", r.optString("imageurl"))
                    .put("Points", String.valueOf(points.getInt(r.getString("id")))));
        }
        ranked.sort(Comparator.comparingInt((JSONObject r) -> -Integer.parseInt(r.optString("Points")))
                .thenComparing(r -> r.optString("Name")));
        for (int i = 0; i < ranked.size(); i++)
            ranked.get(i).put("Position", String.valueOf(i + 1));
        return ranked;
    }
}
