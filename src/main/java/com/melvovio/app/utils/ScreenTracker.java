package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for screen-view tracking, which this app does not hold here: each view is written to
 * the log.
 */
public class ScreenTracker {

    /** Attributes of a screen view: module id, view type and the item shown. */
    public static String create(String moduleId, String type, String itemId) {
        return moduleId + "/" + type + (itemId != null ? "/" + itemId : "");
    }

    public static void track(Fragment fragment, String attributes) {
        AppLog.Logger.debug("ScreenTracker", fragment.getClass().getSimpleName() + " " + attributes);
    }
}
