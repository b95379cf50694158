package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * An image the user pans and zooms, such as the floor plan.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fits the image into the view (else it is only shrunk when bigger). */
    public void setFitToScreen(boolean fit) {
        setDisplayType(fit ? DisplayType.FIT_TO_SCREEN : DisplayType.FIT_IF_BIGGER);
    }

    /** Pans the image by dx, dy view pixels over durationMs. */
    public void scrollByAnimated(float dx, float dy, long durationMs) {
        scrollBy(dx, dy, durationMs);
    }

    /**
     * Shows drawable. With reset the user's zoom and pan start anew (as matrix when given), else
     * they stay, so an image of the same size replaces the old one in place.
     */
    public void setImageDrawable(Drawable drawable, boolean reset, Matrix matrix, float maxZoom) {
        setImageDrawable(drawable, reset ? matrix : new Matrix(mSuppMatrix), ZOOM_INVALID, maxZoom);
    }
}
