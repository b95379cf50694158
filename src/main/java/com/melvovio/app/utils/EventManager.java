package com.melvovio.app.utils;

import com.melvovio.app.TCApplication;
import com.melvovio.app1105300000937.R;

/**
 * The event this app is built for (the setting event_id).
 */
public class EventManager {

    private static final EventManager instance = new EventManager();

    public static EventManager getInstance() {
        return instance;
    }

    public String getEventId() {
        return TCApplication.getContext().getString(R.string.event_id);
    }
}
