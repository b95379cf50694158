package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Hands addresses and phone numbers to the apps that open them.
 */
public class IntentUtils {

    /** Opens the web address in the browser; one without a scheme is taken as http. */
    public static void openUrl(Fragment fragment, String url, String title) {
        if (!url.contains("://"))
            url = "http://" + url;
        start(fragment.getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the dialer with the number. */
    public static void dial(Activity activity, String number) {
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replaceAll("[^+\\d]", ""))));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.Logger.error("IntentUtils", String.valueOf(e));
        }
    }
}
