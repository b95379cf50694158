package app.floorplan;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.Host;
import com.melvovio.app.TCActivity;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app1105300000937.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Opens the floor plan as the app does, on the sample event and the server stand-in, and acts on it. */
final class MapScreen {

    /** Loads the sample event; call before a test changes its rows. */
    static void sample() throws Exception {
        Host.sync();
    }

    /** The map with arguments as name, value pairs (a String[] value is a list), its image and markers loaded. */
    static TCActivity open(int memoryClass, Object... args) throws Exception {
        sample();
        Intent intent = Host.intent("app.floorplan.FloorPlanFragment");
        for (int i = 0; i < args.length; i += 2) {
            if (args[i + 1] instanceof String[])
                intent.putStringArrayListExtra((String) args[i], new ArrayList<>(List.of((String[]) args[i + 1])));
            else
                intent.putExtra((String) args[i], (String) args[i + 1]);
        }
        return start(intent, memoryClass);
    }

    /** Starts the screen an intent opens, as ActivityLauncher made it; a map is waited for. */
    static TCActivity start(Intent intent, int memoryClass) throws Exception {
        ActivityController<TCActivity> controller = Robolectric.buildActivity(TCActivity.class, intent).create();
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(memoryClass);
        TCActivity activity = controller.start().postCreate(null).resume().visible().get();
        controllers.put(activity, controller);
        if (activity.getFragment() instanceof FloorPlanFragment)
            waitFor(() -> image(activity).getDrawable() != null && !((List<?>) field(activity.getFragment(), "markers")).isEmpty()
                    && ((routing.RouteCalculator) field(activity.getFragment(), "routeCalculator")).isReady());
        pass(400);
        return activity;
    }

    /** The screens started, for their pause and resume. */
    static final Map<TCActivity, ActivityController<TCActivity>> controllers = new WeakHashMap<>();

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Host.waitFor(condition);
    }

    /** Lets ms of time pass on the main thread (animations, delayed work). */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ImageViewTouch image(TCActivity activity) {
        return activity.findViewById(R.id.floorplan);
    }

    static ViewGroup container(TCActivity activity, int id) {
        return activity.findViewById(id);
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Where the image shows the map point mapX, mapY (map coordinates), in view pixels. */
    static float[] onScreen(TCActivity activity, float mapX, float mapY) {
        float scale = (float) field(activity.getFragment(), "imageScale");
        float[] point = {mapX / scale, mapY / scale};
        Matrix matrix = image(activity).getImageViewMatrix();
        matrix.mapPoints(point);
        return point;
    }

    /** A finger's tap on the image at view point x, y. */
    static void tap(TCActivity activity, float x, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            image(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(TCActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown in the view, one a line. */
    static String texts(View view) {
        return Host.texts(view);
    }
}
