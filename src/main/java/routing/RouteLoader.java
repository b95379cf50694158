package routing;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.JsonRecord;

import java.util.ArrayList;

import database.SpeakerDatabase;

/**
 * Loads a map's markers off the main thread: its exhibitors that have a place on it and the spots
 * of its child maps. The listener gets them on this loader's thread.
 */
public class RouteLoader extends Thread {

    public interface OnMarkersLoadedListener {
        void onMarkersLoaded(ArrayList<FloorMarker> markers);
    }

    private final BaseFragment fragment;
    private final OnMarkersLoadedListener listener;
    private final String mapId;
    private final String eventId;
    private final float imageScale;

    public RouteLoader(BaseFragment fragment, OnMarkersLoadedListener listener, String mapId, String eventId, float imageScale) {
        this.fragment = fragment;
        this.listener = listener;
        this.mapId = mapId;
        this.eventId = eventId;
        this.imageScale = imageScale;
    }

    @Override
    public void run() {
        ArrayList<FloorMarker> markers = new ArrayList<>();
        for (JsonRecord exhibitor : SpeakerDatabase.query("exhibitors", "mapid", mapId, "name")) {
            boolean placed = !exhibitor.getString("x1", "0").equals("0") || !exhibitor.getString("y1", "0").equals("0");
            if (placed && eventId.equals(exhibitor.getString("eventid")))
                markers.add(new ExhibitorMarker(fragment, exhibitor, "x1", "y1", imageScale));
        }
        for (JsonRecord childMap : SpeakerDatabase.query("map", "parentId", mapId, "title"))
            markers.add(new GroupMarker(fragment, childMap, imageScale));
        listener.onMarkersLoaded(markers);
    }
}
