/*
 * Clips the image's drawing to a rounded rectangle sized to the view on every draw.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image shown in a circle (icon type 0, the default) or a square with rounded corners (1).
 */
public class RoundedImageView extends AppCompatImageView {

    private int iconType;
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // A 60 by 60 view with radius 30 gives a circle; at 80 by 60, type 0 gives rounded ends
        // and any other type a radius of 7.5.
        float radius = iconType == 0 ? Math.min(w, h) / 2 : Math.min(w, h) / 8;
        clip.reset();
        clip.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        // The clip is set before super draws the image and undone after, so it limits only this
        // image.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
