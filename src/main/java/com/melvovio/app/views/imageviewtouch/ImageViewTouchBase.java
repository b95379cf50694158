package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

/**
 * The pan and zoom image view of the imagezoom library, telling its listeners when the image
 * moves and when the user's zoom changes.
 */
public abstract class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface OnMatrixChangedListener {
        /** The image's new matrix, from bitmap to view coordinates. */
        void onMatrixChanged(Matrix imageViewMatrix);
    }

    public interface OnZoomChangedListener {
        /** The user's zoom, 1 being the image fitted to the view. */
        void onZoomChanged(float scaleFactor);
    }

    private OnMatrixChangedListener matrixListener;
    private OnZoomChangedListener zoomListener;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    @Override
    protected void onImageMatrixChanged() {
        super.onImageMatrixChanged();
        if (matrixListener != null)
            matrixListener.onMatrixChanged(new Matrix(getImageViewMatrix()));
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        if (zoomListener != null)
            zoomListener.onZoomChanged(scale);
    }
}
