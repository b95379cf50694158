package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melvovio.app.TCActivity;

public class KeyboardUtils {

    /** Hides the soft keyboard of the screen in front. */
    public static void hide() {
        TCActivity activity = TCActivity.current();
        View focus = activity != null ? activity.getCurrentFocus() : null;
        if (focus != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Now, in seconds since 1970, as the server's requests take it. */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** How long ago the time was, such as "5 minutes ago". */
    public static String formatTimeAgo(long timeMillis) {
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
