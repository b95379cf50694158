package routing;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.JsonRecord;

import java.util.ArrayList;

/**
 * A child map's spot on this map (the child's fields x, y); it stands for the exhibitors there.
 */
public class GroupMarker extends FloorMarker {

    /** The child map. */
    public final String mapId;
    private final String eventId;

    public GroupMarker(BaseFragment fragment, JsonRecord childMap, float imageScale) {
        super(fragment, childMap, "x", "y", "title", imageScale);
        mapId = childMap.getString("id");
        eventId = childMap.getString("eventid");
    }

    /** Opens the child map showing the given groups' exhibitors there (all of it when none). */
    public void highlightGroups(ArrayList<String> groups) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", mapId);
        // the child map keeps the stored category selection
        intent.putExtra("doNotRemoveSelection", true);
        if (groups != null && !groups.isEmpty())
            intent.putStringArrayListExtra("groupid", groups);
        ActivityLauncher.launchDetail(fragment.getHostActivity(), intent, ActivityLauncher.MAP_ACTIVITY, name);
    }
}
