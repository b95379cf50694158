package com.melvovio.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app1105300000937.R;
import com.melvovio.stubs.EventServer;
import com.melvovio.stubs.SampleEvent;
import com.melvovio.stubs.SignIn;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hosts the app's screens in tests as the app does: on the sample event and the server stand-in. */
public final class Host {

    /** The server stand-in, and the sample event in the app's database. */
    public static void sync() throws Exception {
        EventServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        SampleEvent.load();
    }

    /** Signs registrant in; null signs out. */
    public static void signIn(String registrant) {
        Application app = RuntimeEnvironment.getApplication();
        if (registrant != null)
            SignIn.as(app, registrant);
        else
            SignIn.out(app);
    }

    /** The intent that opens screen (a fragment's class name) in TCActivity. */
    public static Intent intent(String screen) {
        return new Intent(RuntimeEnvironment.getApplication(), TCActivity.class).putExtra(TCActivity.EXTRA_SCREEN, screen);
    }

    /** Lets the loads and the main thread run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts shown in the view, one a line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder texts = new StringBuilder(view instanceof TextView && ((TextView) view).getText().length() > 0
                ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
