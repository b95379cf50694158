package routing;

import android.app.Activity;

import com.melvovio.app.utils.JsonRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import database.SpeakerDatabase;

/**
 * Shortest routes over the event's routing graph: its points (indoor_routing_points) joined by
 * paths (indoor_routing_paths), on one map or, where a path joins them, across maps. A path is as
 * long as the distance between its points; the maps it joins are taken as lying over each other.
 */
public class RouteCalculator {

    public interface OnFragmentReadyListener {
        /** The graph is loaded; called on the main thread. */
        void onFragmentReady();
    }

    /** A point of the routing graph, in its map's coordinates. */
    public static class RoutePoint {
        public final String id;
        public final String mapId;
        public final float x;
        public final float y;

        public RoutePoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = Float.parseFloat(x);
            this.y = Float.parseFloat(y);
        }
    }

    private final String eventId;
    private final Map<String, RoutePoint> points = new HashMap<>();
    private final Map<String, List<RoutePoint>> links = new HashMap<>();
    private volatile boolean ready;
    private RoutePoint start;

    /** The calculator for routes shown on mapId; the graph spans all the event's maps. */
    public RouteCalculator(String mapId, String eventId) {
        this.eventId = eventId;
    }

    /** Loads the graph off the main thread, then tells listener on the activity's main thread. */
    public void init(final Activity activity, final OnFragmentReadyListener listener) {
        new Thread(() -> {
            load();
            ready = true;
            activity.runOnUiThread(listener::onFragmentReady);
        }).start();
    }

    private void load() {
        for (JsonRecord p : SpeakerDatabase.query("indoor_routing_points", "eventid", eventId, "id"))
            points.put(p.getString("id"), new RoutePoint(p.getString("id"), p.getString("mapid"), p.getString("x"), p.getString("y")));
        for (JsonRecord path : SpeakerDatabase.query("indoor_routing_paths", "eventid", eventId, "id")) {
            RoutePoint a = points.get(path.getString("point1")), b = points.get(path.getString("point2"));
            if (a == null || b == null)
                continue;
            links.computeIfAbsent(a.id, k -> new ArrayList<>()).add(b);
            links.computeIfAbsent(b.id, k -> new ArrayList<>()).add(a);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setStart(RoutePoint start) {
        this.start = start;
    }

    /**
     * The shortest chain of points from the start to end, both included, as a list the caller may
     * add to; null when no paths connect them.
     */
    public List<RoutePoint> calculate(RoutePoint end) {
        if (start == null || end == null || !points.containsKey(start.id) || !points.containsKey(end.id))
            return null;
        Map<String, Double> distance = new HashMap<>();
        Map<String, RoutePoint> previous = new HashMap<>();
        Set<String> done = new HashSet<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((p, q) -> Double.compare((Double) p[1], (Double) q[1]));
        distance.put(start.id, 0.0);
        queue.add(new Object[]{points.get(start.id), 0.0});
        while (!queue.isEmpty()) {
            RoutePoint point = (RoutePoint) queue.poll()[0];
            if (!done.add(point.id))
                continue;
            if (point.id.equals(end.id)) {
                List<RoutePoint> route = new ArrayList<>();
                for (RoutePoint p = point; p != null; p = previous.get(p.id))
                    route.add(0, p);
                return route;
            }
            for (RoutePoint next : links.getOrDefault(point.id, new ArrayList<>())) {
                double d = distance.get(point.id) + Math.hypot(next.x - point.x, next.y - point.y);
                if (d < distance.getOrDefault(next.id, Double.MAX_VALUE)) {
                    distance.put(next.id, d);
                    previous.put(next.id, point);
                    queue.add(new Object[]{next, d});
                }
            }
        }
        return null;
    }
}
