package com.melvovio.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app1105300000937.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its host here. Starts the server stand-in, loads the
 * sample event (the sync stand-in), signs in -Duser when given (the sign-in stand-in), opens
 * TCActivity on -Dscreen with -Dargs, lets the loads finish, prints the texts on screen and writes
 * a PNG of it to -Dout. Run: mvn -q test -Dtest=Launch -Dscreen=leaderboard
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    /** Short names of the screens. */
    private static final Map<String, String> SCREENS = new HashMap<>();

    static {
        SCREENS.put("leaderboard", "app.leaderboard.LeaderboardFragment");
        SCREENS.put("addquestion", "app.question.AddQuestionFragment");
        SCREENS.put("answer", "app.question.AnswerFragment");
        SCREENS.put("floorplan", "app.floorplan.FloorPlanFragment");
        SCREENS.put("postdetail", "com.melvovio.app.modules.activityFeed1.PostDetailFragment");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventServer.start(app.getString(R.string.server_url));
        SampleEvent.load();
        String user = System.getProperty("registrant", "");
        if (!user.isEmpty())
            SignIn.as(app, user);

        String screen = System.getProperty("screen", "leaderboard");
        Intent intent = new Intent(app, TCActivity.class);
        intent.putExtra(TCActivity.EXTRA_SCREEN, SCREENS.getOrDefault(screen, screen));
        intent.putExtra(TCActivity.EXTRA_TITLE, System.getProperty("title", ""));
        for (String arg : System.getProperty("args", "").split(";")) {
            String[] pair = arg.split("=", 2);
            if (pair.length < 2)
                continue;
            if (pair[1].equals("true") || pair[1].equals("false"))
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            else if (pair[1].startsWith("["))
                intent.putStringArrayListExtra(pair[0], new ArrayList<>(Arrays.asList(pair[1].replaceAll("[\\[\\]]", "").split(","))));
            else
                intent.putExtra(pair[0], pair[1]);
        }
        Activity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("wait", "3000"));
        while (System.currentTimeMillis() < end) {
            // the screen's clock moves with the real one, so animations and delayed work run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + screen + " ----");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("out", "target/" + screen.replaceAll(".*\\.", "") + ".png");
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("---- picture: " + out + " ----");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
