package session;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.JsonRecord;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import database.SpeakerDatabase;

/**
 * The signed-in registrant, kept in SharedPreferences. Signing in is a service this app does not
 * hold here; the stand-in in stubs/ stores the registrant.
 */
public class UserSession {

    public static final String PREFS = "usersession";
    public static final String KEY_USER = "user";

    /** The signed-in registrant; an empty record when nobody is signed in. */
    public static JsonRecord load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JsonRecord user = JsonRecord.parse(prefs.getString(KEY_USER, null));
        return user != null ? user : new JsonRecord();
    }

    public static JsonRecord getUser(Context context) {
        return load(context);
    }

    public static boolean isLoggedIn(Context context) {
        return load(context).has("id");
    }

    public static String getRegistrantId(Context context) {
        return load(context).get("id");
    }

    public static String getLogin(Context context) {
        return load(context).get("login");
    }

    /** Proof of the signed-in user for a request made at timestamp. */
    public static String getHash(Context context, String timestamp) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (getLogin(context) + timestamp + load(context).get("token", "")).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event's login setting, such as "loginenabled" (profiles only for signed-in users). */
    public static String getLoginMode(Context context) {
        return SpeakerDatabase.findFirst("settings", "key", "loginmode").get("value", "");
    }
}
