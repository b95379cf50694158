package routing;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.JsonRecord;

/** A session's room on the floor plan, named by the session. */
public class SessionMarker extends FloorMarker {

    public SessionMarker(BaseFragment fragment, JsonRecord session, String xKey, String yKey, float imageScale) {
        super(fragment, session, xKey, yKey, "name", imageScale);
    }
}
