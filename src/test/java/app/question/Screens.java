package app.question;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app1105300000937.R;
import com.melvovio.stubs.EventServer;
import com.melvovio.stubs.SampleEvent;
import com.melvovio.stubs.SignIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the question screens as the app does, on the sample event and the server stand-in. */
final class Screens {

    /** The server stand-in, and the sample event in the app's database. */
    static void sync() throws Exception {
        EventServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        SampleEvent.load();
    }

    /** The screen with arguments given as name, value pairs, signed in as registrant (null: signed out). */
    static TCActivity open(String screen, String registrant, Object... args) {
        Application app = RuntimeEnvironment.getApplication();
        if (registrant != null)
            SignIn.as(app, registrant);
        else
            SignIn.out(app);
        Intent intent = new Intent(app, TCActivity.class).putExtra(TCActivity.EXTRA_SCREEN, "app.question." + screen);
        for (int i = 0; i < args.length; i += 2) {
            if (args[i + 1] instanceof Boolean)
                intent.putExtra((String) args[i], (Boolean) args[i + 1]);
            else
                intent.putExtra((String) args[i], (String) args[i + 1]);
        }
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    /** Lets the loaders and the main thread run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void tap(Activity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees on the screen, one a line. */
    static String texts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
