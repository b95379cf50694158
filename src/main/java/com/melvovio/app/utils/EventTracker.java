package com.melvovio.app.utils;

/**
 * Stand-in for the event-usage tracking service, which this app does not hold here: each use is
 * written to the log.
 */
public class EventTracker {

    public static final EventTracker instance = new EventTracker();

    public void log(String type, String id, String module) {
        AppLog.Logger.debug("EventTracker", type + " " + id + " " + module);
    }
}
