package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.utils.DisplayUtils;

import java.util.List;

import routing.RouteCalculator;
import theme.ThemeUtils;

/**
 * Draws the legs of a route that lie on the shown map over the map's image, kept in line with the
 * image as it pans and zooms.
 */
public class PathDrawer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /** Map coordinates per bitmap pixel. */
    private float initScale = 1;
    private List<RouteCalculator.RoutePoint> points;
    private String mapId;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ThemeUtils.getColor("floorplan_route"));
        paint.setStrokeWidth(DisplayUtils.dpToPx(4, context));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** The image's matrix, from bitmap to view coordinates. */
    public void updateMatrix(Matrix imageMatrix) {
        matrix.set(imageMatrix);
        invalidate();
    }

    /** Map coordinates per bitmap pixel of the shown image. */
    public void setInitScale(float scale) {
        initScale = scale;
        invalidate();
    }

    /** The route's points in map coordinates, the legs on mapId being drawn; null clears it. */
    public void setRoute(List<RouteCalculator.RoutePoint> points, String mapId) {
        this.points = points;
        this.mapId = mapId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (points == null)
            return;
        for (int i = 1; i < points.size(); i++) {
            RouteCalculator.RoutePoint a = points.get(i - 1), b = points.get(i);
            if (!a.mapId.equals(mapId) || !b.mapId.equals(mapId))
                continue;
            float[] line = {a.x / initScale, a.y / initScale, b.x / initScale, b.y / initScale};
            matrix.mapPoints(line);
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        }
    }
}
