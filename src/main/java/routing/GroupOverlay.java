/*
 * Puts a round count badge at a map spot, reusing FloorMarker's placement so the badge follows the
 * image as it pans and zooms.
 */
package routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DisplayUtils;

import theme.ThemeUtils;

/** A count drawn on a group marker: how many chosen exhibitors its map holds. */
public class GroupOverlay extends FloorMarker {

    private final int count;

    public GroupOverlay(BaseFragment fragment, float mapX, float mapY, float imageScale, int count) {
        super(fragment, mapX, mapY, imageScale, null);
        this.count = count;
        // Centres the badge on the spot instead of standing it above like a pin: a badge measured
        // 56 pixels across is moved 28 left and 28 up.
        anchorY = 0.5f;
    }

    @Override
    protected View createView(Context context, Bitmap bitmap) {
        TextView badge = new TextView(context);
        // The minimum size is 28 dp both ways, so a one- or two-digit count sits in a circle
        // rather than an oval.
        int size = DisplayUtils.dpToPx(28, context);
        badge.setMinWidth(size);
        badge.setMinHeight(size);
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setText(String.valueOf(count));
        badge.setTextColor(ThemeUtils.getColor("floorplan_count_text"));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ThemeUtils.getColor("floorplan_count_background"));
        badge.setBackground(circle);
        return badge;
    }
}
