package com.melvovio.app.utils;

import android.content.Context;

/**
 * Small settings of the app kept on the device.
 */
public class AppPreferences {

    private static final String PREFS = "apppreferences";

    /** Whether the user was sent to another app (such as Twitter) to see a post. */
    public static class ExternalApp {

        public static void setOpened(Context context, boolean opened) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("externalAppOpened", opened).apply();
        }
    }
}
