/*
 * Converts density-independent pixels to whole screen pixels.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.TypedValue;

import com.melvovio.app.TCApplication;

public class DisplayUtils {

    public static int dpToPx(float dp, Context context) {
        // Scales by the display density and rounds, such as 16 dp at density 3.0 giving 48 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Uses the application context from TCApplication, for callers without a Context.
     */
    public static int dpToPx(int dp) {
        return dpToPx(dp, TCApplication.getContext());
    }
}
