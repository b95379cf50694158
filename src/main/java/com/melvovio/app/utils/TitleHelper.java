package com.melvovio.app.utils;

import android.app.Activity;

/**
 * The title a screen is opened with after a selection, such as the floor plan filtered by the
 * chosen categories; the screen then shows that selection.
 */
public class TitleHelper {

    /** The intent extra that carries the selection's title. */
    public static final String EXTRA_SELECTION_TITLE = "selectionTitle";

    /** The selection's title of the activity's screen, or "" when it was opened without one. */
    public static String getTitle(Activity activity) {
        String title = activity.getIntent().getStringExtra(EXTRA_SELECTION_TITLE);
        return title != null ? title : "";
    }
}
