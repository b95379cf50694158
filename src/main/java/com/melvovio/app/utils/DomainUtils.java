package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app1105300000937.R;

/**
 * Addresses on the event's web site (the setting share_domain), where shared links point.
 */
public class DomainUtils {

    public static String buildUrl(Context context, String path) {
        return context.getString(R.string.share_domain) + path;
    }
}
