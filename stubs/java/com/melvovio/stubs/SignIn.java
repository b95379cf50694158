package com.melvovio.stubs;

import android.content.Context;

import com.melvovio.app.utils.JsonRecord;

import database.SpeakerDatabase;
import session.UserSession;

/**
 * Stand-in for the sign-in service, which can't be had here: stores a registrant of the sample
 * event as the signed-in user, where the app's UserSession reads it.
 */
public class SignIn {

    public static void as(Context context, String registrantId) {
        JsonRecord registrant = SpeakerDatabase.findFirst("registrant", "id", registrantId);
        context.getSharedPreferences(UserSession.PREFS, Context.MODE_PRIVATE).edit()
                .putString(UserSession.KEY_USER, registrant.toJson().toString()).commit();
    }

    public static void out(Context context) {
        context.getSharedPreferences(UserSession.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
