package com.melvovio.app.utils;

import android.widget.TextView;

import theme.ThemeUtils;

/**
 * Puts the event's labels on views.
 */
public class LabelUtils {

    /** Shows the label named key (ThemeUtils.getText) on view. */
    public static void setLabel(TextView view, String key) {
        view.setText(ThemeUtils.getText(key));
    }
}
