/*
 * Gives this installation a stable random identifier, kept in the private "device" preferences.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIds {

    /** An id of this installation, made once and kept. */
    public static String getUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String udid = prefs.getString("udid", null);
        // On the first call nothing is stored, so a random UUID is made and saved under "udid".
        // Later calls return that same value.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }
}
