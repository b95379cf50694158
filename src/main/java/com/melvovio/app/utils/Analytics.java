package com.melvovio.app.utils;

/**
 * Stand-in for the analytics service, which this app does not hold here: events are written to
 * the log, nothing is sent.
 */
public class Analytics {

    public static final Analytics instance = new Analytics();

    private String parameters = "";

    public void setParameter(String key, String value) {
        parameters = key + "=" + value;
    }

    public void logEvent(String action, String type, String id) {
        record("event", action, type, id);
    }

    public void trackAction(String action, String type, String id) {
        record("action", action, type, id);
    }

    public void trackEvent(String action, String type, String id, String value) {
        record("event", action, type, id, value);
    }

    public void trackScreen(String type, String id, String screen) {
        record("screen", screen, type, id);
    }

    private void record(String... parts) {
        AppLog.Logger.debug("Analytics", String.join(" ", parts) + " " + parameters);
    }
}
