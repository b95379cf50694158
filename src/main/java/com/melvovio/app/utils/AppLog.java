/*
 * Thin static wrappers over android.util.Log: debug, log and error write at the debug, info and
 * error levels, each under the given tag.
 */
package com.melvovio.app.utils;

import android.util.Log;

public class AppLog {

    public static class Logger {

        public static void debug(String tag, String message) {
            Log.d(tag, message);
        }

        public static void log(String tag, String message) {
            Log.i(tag, message);
        }

        public static void error(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
