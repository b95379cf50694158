package com.melvovio.app;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the static helpers that take none (ThemeUtils,
 * SpeakerDatabase, Network, EventManager).
 */
public class TCApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
