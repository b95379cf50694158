package routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.JsonRecord;

import theme.ThemeUtils;

/**
 * A spot on the floor plan, in bitmap pixels of the shown image (x, y), drawn as a view that
 * follows the image as it pans and zooms.
 */
public class FloorMarker {

    protected final BaseFragment fragment;
    public final float x;
    public final float y;
    protected final String name;
    /** Which part of the view stands on the spot: 1 its bottom (a pin), 0.5 its centre. */
    protected float anchorY = 1;
    private boolean showName;
    private View view;

    /** A spot at map coordinates mapX, mapY, the image having imageScale map units a pixel. */
    public FloorMarker(BaseFragment fragment, float mapX, float mapY, float imageScale, String name) {
        this.fragment = fragment;
        this.x = mapX / imageScale;
        this.y = mapY / imageScale;
        this.name = name;
    }

    /** The record's spot (its fields xKey, yKey in map coordinates) and name (nameKey). */
    public FloorMarker(BaseFragment fragment, JsonRecord record, String xKey, String yKey, String nameKey, float imageScale) {
        this(fragment, number(record.getString(xKey)), number(record.getString(yKey)), imageScale, record.getString(nameKey));
    }

    private static float number(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** Distance from the bitmap point px, py. */
    public float distanceTo(float px, float py) {
        return (float) Math.hypot(x - px, y - py);
    }

    /** The user chose this marker: its name shows with it from now on. */
    public void onTap() {
        showName = true;
    }

    /** Adds the marker's view, showing bitmap, to container, placed by the image's matrix. */
    public void draw(ViewGroup container, Bitmap bitmap, Matrix matrix) {
        view = createView(container.getContext(), bitmap);
        view.setTag(this);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        updateMatrix(matrix);
    }

    protected View createView(Context context, Bitmap bitmap) {
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        image.setContentDescription(name);
        if (!showName || name == null)
            return image;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        TextView label = new TextView(context);
        label.setText(name);
        label.setTextColor(ThemeUtils.getColor("floorplan_label_text"));
        label.setBackgroundColor(ThemeUtils.getColor("floorplan_label_background"));
        label.setPadding(8, 4, 8, 4);
        layout.addView(label);
        layout.addView(image);
        return layout;
    }

    /** Moves the view to where the image's matrix puts the spot. */
    public void updateMatrix(Matrix matrix) {
        if (view == null)
            return;
        float[] point = {x, y};
        if (matrix != null)
            matrix.mapPoints(point);
        view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
        view.setTranslationY(point[1] - view.getMeasuredHeight() * anchorY);
    }

    /** Lets go of the view once it is removed. */
    public void release() {
        view = null;
    }
}
