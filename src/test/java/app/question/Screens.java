package app.question;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.Host;
import com.melvovio.app.TCActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Opens the question screens as the app does, on the sample event and the server stand-in. */
final class Screens {

    static void sync() throws Exception {
        Host.sync();
    }

    /** The screen with arguments given as name, value pairs, signed in as registrant (null: signed out). */
    static TCActivity open(String screen, String registrant, Object... args) {
        Host.signIn(registrant);
        Intent intent = Host.intent("app.question." + screen);
        for (int i = 0; i < args.length; i += 2) {
            if (args[i + 1] instanceof Boolean)
                intent.putExtra((String) args[i], (Boolean) args[i + 1]);
            else
                intent.putExtra((String) args[i], (String) args[i + 1]);
        }
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Host.waitFor(condition);
    }

    static void tap(Activity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The texts a user sees on the screen, one a line. */
    static String texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }
}
