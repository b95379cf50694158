package com.melvovio.app.modules.activityFeed1;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melvovio.app.Host;
import com.melvovio.app.TCActivity;
import com.melvovio.app1105300000937.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the feed's screens in TCActivity against the server stand-in, as the app does. */
class FeedScreens {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The sample event loaded and registrant signed in (null: signed out). */
    static void prepare(String registrant) throws Exception {
        Host.sync();
        Host.signIn(registrant);
    }

    static TCActivity open(Intent intent) {
        return Robolectric.buildActivity(TCActivity.class, intent).setup().get();
    }

    static TCActivity open(String screen, String... extras) {
        Intent intent = Host.intent(screen);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return open(intent);
    }

    /** The post detail of postId, its post shown. */
    static TCActivity post(String postId, boolean shareEnabled) {
        Intent intent = Host.intent(PostDetailFragment.class.getName())
                .putExtra("KEY_EXTRA_DATA", postId).putExtra("shareEnabled", shareEnabled);
        TCActivity activity = open(intent);
        waitFor(() -> activity.findViewById(R.id.view_data).getVisibility() == View.VISIBLE);
        return activity;
    }

    static void waitFor(BooleanSupplier done) {
        try {
            Host.waitFor(done);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next screen started, as its intent; null when none. */
    static Intent next() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Taps the clickable part of the post's text that reads value. */
    static void tap(TCActivity activity, String value) {
        TextView view = activity.findViewById(R.id.tv_post_text);
        Spanned text = (Spanned) view.getText();
        int start = text.toString().indexOf(value);
        ClickableSpan[] spans = text.getSpans(start, start + value.length(), ClickableSpan.class);
        assertTrue(value, spans.length == 1 && text.getSpanEnd(spans[0]) == start + value.length());
        spans[0].onClick(view);
    }

    /** A finger's drag over the view from fromY to toY, held still before it lifts. */
    static void drag(View view, float fromY, float toY) {
        long t = 1000;
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(1000, t += 50, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, t += 1000, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(1000, t, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
