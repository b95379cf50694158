package routing;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.JsonRecord;

/** An exhibitor's place on the floor plan, named by the exhibitor. */
public class ExhibitorMarker extends FloorMarker {

    public ExhibitorMarker(BaseFragment fragment, JsonRecord exhibitor, String xKey, String yKey, float imageScale) {
        super(fragment, exhibitor, xKey, yKey, "name", imageScale);
    }
}
