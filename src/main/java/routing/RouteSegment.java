/*
 * Places an arrow marker where a drawn route crosses to another map, titled with that map's title
 * from the database. A tap on it opens the map activity for the other map, passing the event and
 * both route ends so the route goes on there.
 */
package routing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;

import database.SpeakerDatabase;

/**
 * The arrow where a route leaves or enters this map; a tap on it opens the map on its other side
 * with the same route (startId, endId).
 */
public class RouteSegment extends FloorMarker {

    private final String otherMapId;
    private final String eventId;
    private final String startId;
    private final String endId;

    public RouteSegment(BaseFragment fragment, float mapX, float mapY, float imageScale, String otherMapId,
                        String eventId, String startId, String endId) {
        // The super call runs before any field is set, so the title lookup uses the otherMapId
        // parameter rather than the field; a map row without a title gives an empty name.
        super(fragment, mapX, mapY, imageScale, SpeakerDatabase.findFirst("map", "id", otherMapId).getString("title", ""));
        this.otherMapId = otherMapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
        anchorY = 0.5f;
    }

    @Override
    protected View createView(Context context, Bitmap bitmap) {
        View arrow = super.createView(context, bitmap);
        // The click handler goes on the view FloorMarker builds, so the arrow keeps the base
        // marker's look and only adds the jump to the other map.
        arrow.setOnClickListener(v -> openOtherMap());
        return arrow;
    }

    private void openOtherMap() {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", otherMapId);
        intent.putExtra("startId", startId);
        intent.putExtra("endId", endId);
        intent.putExtra("doNotRemoveSelection", true);
        // The marker's own name, which is the other map's title, is passed to the launcher with
        // the intent.
        ActivityLauncher.launchDetail(fragment.getHostActivity(), intent, ActivityLauncher.MAP_ACTIVITY, name);
    }
}
