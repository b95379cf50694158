/*
 * Robolectric tests of the floor plan screen on the sample event, driven through the MapScreen
 * helpers. Each test opens the map with a memory class and intent arguments, then checks the shown
 * bitmap, the marker containers and the intents started. Zooming and tapping go through the image
 * view's matrix and the main looper. Marker positions are read from the FloorMarker that each
 * marker view carries as its tag.
 */
package app.floorplan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app1105300000937.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import database.SpeakerDatabase;
import drawables.BitmapWrapper;
import routing.FloorMarker;

import static app.floorplan.MapScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FloorPlanFragmentTest {

    /**
     * Reads the bitmap behind the image view's drawable; the cast holds only while the map shows a
     * BitmapWrapper.
     */
    private static Bitmap bitmap(TCActivity activity) {
        return ((BitmapWrapper) image(activity).getDrawable()).getBitmap();
    }

    @Test
    public void mapFillsTheScreenAndZoomingPastALevelLoadsItsImage() throws Exception {
        TCActivity map = open(16, "eventid", "1105");
        ImageViewTouch image = image(map);
        // At the starting fit, the bitmap rect spans the view width to within one pixel.
        assertEquals(image.getWidth(), image.getBitmapRect().width(), 1);
        assertEquals("Exhibition hall", map.getSupportActionBar().getTitle());
        Bitmap hall = bitmap(map);

        // Zoom 1.5 stays below the next zoom level, so the very same Bitmap object is expected
        // after the animation settles.
        image.zoomTo(1.5f, 100);
        pass(500);
        assertEquals(hall, bitmap(map));
        image.zoomTo(2.5f, 100);
        pass(500);
        // Past 2.5 the other image loads asynchronously, so the test waits for a different bitmap
        // object, then compares a pixel to show that the content changed too.
        waitFor(() -> bitmap(map) != hall);
        assertNotEquals(hall.getPixel(10, 10), bitmap(map).getPixel(10, 10));
        assertEquals(2.5f, image.getScale(), 0.01f);

        image.zoomTo(1.5f, 100);
        pass(500);
        // Pixels are compared on the way back because the restored hall image may be a newly
        // loaded bitmap rather than the first object.
        waitFor(() -> bitmap(map).getPixel(10, 10) == hall.getPixel(10, 10));
    }

    @Test
    public void aTapSelectsTheNearestExhibitorAndCentresIt() throws Exception {
        TCActivity map = open(16, "eventid", "1105");
        image(map).zoomTo(3f, 100);
        pass(500);
        // onScreen turns the map point into view pixels through imageScale and the view matrix;
        // the tap lands 20 and 30 pixels off it, so the exhibitor must be chosen as the nearest
        // one, not by an exact hit.
        float[] globex = onScreen(map, 1500, 700);
        tap(map, globex[0] + 20, globex[1] + 30);
        assertEquals("Globex Foods\n", texts(container(map, R.id.markerscontainer)));

        pass(1500);
        View marker = container(map, R.id.markerscontainer).getChildAt(0);
        float[] now = onScreen(map, 1500, 700);
        // After 1.5 seconds of animation the selected point sits at the view centre within 2
        // pixels.
        assertEquals(image(map).getWidth() / 2f, now[0], 2);
        assertEquals(image(map).getHeight() / 2f, now[1], 2);
        // The marker's horizontal centre and its bottom edge meet the point, so a marker is
        // anchored at its bottom middle.
        assertEquals(now[0], marker.getTranslationX() + marker.getMeasuredWidth() / 2f, 1);
        assertEquals(now[1], marker.getTranslationY() + marker.getMeasuredHeight(), 1);
    }

    @Test
    public void exhibitorSessionAndGroupArgumentsShowTheirMarkers() throws Exception {
        // groupid is a one-element list, because open turns a String[] value into a string array
        // list extra.
        TCActivity map = open(16, "eventid", "1105", "exhibitorid", "e2", "groupid", new String[]{"g1"});
        FloorMarker exhibitor = (FloorMarker) container(map, R.id.markerscontainer).getChildAt(0).getTag();
        // Marker x and y are in pixels of the loaded image: here e2 has x 750 on the
        // 900-pixel-high image, and in the low-memory test 1500 on the 1800-pixel one.
        assertEquals(750, exhibitor.x, 0);
        assertEquals(350, exhibitor.y, 0);
        // e1 and e3 on this map, and a count of 1 (e4) on the upper floor's spot
        assertTrue(texts(container(map, R.id.groupcontainer)).contains("1\n"));
        Set<Float> xs = new HashSet<>();
        for (int i = 0; i < container(map, R.id.groupcontainer).getChildCount(); i++)
            xs.add(((FloorMarker) container(map, R.id.groupcontainer).getChildAt(i).getTag()).x);
        // A set ignores order and duplicates; its three values cover both exhibitors on this map
        // and the upper floor's spot.
        assertEquals(Set.of(200f, 1000f, 550f), xs);

        map = open(16, "eventid", "1105", "sessionid", "s1");
        FloorMarker session = (FloorMarker) container(map, R.id.markerscontainer).getChildAt(0).getTag();
        // A session id alone puts that session's room marker first in the markers container.
        assertEquals(600, session.x, 0);
    }

    @Test
    public void lowMemoryDevicesGetTheSmallerImage() throws Exception {
        // Memory class 16 gets the 900-pixel-high image and 256 the 1800-pixel one.
        assertEquals(900, bitmap(open(16, "eventid", "1105")).getHeight());
        assertEquals(1800, bitmap(open(256, "eventid", "1105")).getHeight());
        // With Build.MANUFACTURER changed, memory class 64 still gets the large image, and the
        // exhibitor's x doubles with it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        TCActivity map = open(64, "eventid", "1105", "exhibitorid", "e2");
        assertEquals(1800, bitmap(map).getHeight());
        assertEquals(1500, ((FloorMarker) container(map, R.id.markerscontainer).getChildAt(0).getTag()).x, 0);
    }

    @Test
    public void chosenCategoriesFilterTheMapAndClearingReopensTheSelection() throws Exception {
        TCActivity map = open(16, "eventid", "1105");
        click(map, R.id.openSearch);
        Intent intent = shadowOf(map).getNextStartedActivity();
        // The search button starts the category selection screen, identified by its EXTRA_SCREEN
        // value.
        assertEquals(ActivityLauncher.CATEGORY_SEARCH, intent.getStringExtra(TCActivity.EXTRA_SCREEN));
        TCActivity selection = start(intent, 16);
        ListView list = findList(selection.getFragment().getView());
        assertEquals("Audio", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        click(selection, android.R.id.button1);
        // Rows 1 and 2 are clicked and confirmed; the choices are stored in the multiplechoice
        // preferences as one string, each with a group: prefix after a comma.
        assertEquals(",group:g2,group:g1", selection.getSharedPreferences("multiplechoice", 0).getString("selecteditems", null));

        TCActivity filtered = start(shadowOf(selection).getNextStartedActivity(), 16);
        // The title becomes the names of the chosen categories joined by a comma and a space.
        assertEquals("Food, Robotics", filtered.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, filtered.findViewById(R.id.clearFilter).getVisibility());
        // e1, e2, e3 here; e4 and e5 on the upper floor
        assertTrue(texts(container(filtered, R.id.groupcontainer)).contains("2\n"));
        // each once, where it belongs, and so again after a short pause, the image kept
        List<Float> shown = groupXs(filtered);
        // Four group markers: three exhibitors on this map and the upper floor's count; the
        // smallest x is above zero.
        assertEquals(4, shown.size());
        assertTrue(shown.get(0) > 0);
        controllers.get(filtered).pause();
        pass(200);
        controllers.get(filtered).resume();
        // redrawPending is read by reflection; the test waits until the resumed fragment has
        // finished redrawing before it compares.
        waitFor(() -> !(boolean) field(filtered.getFragment(), "redrawPending"));
        pass(1000);
        assertNotNull(image(filtered).getDrawable());
        assertEquals(shown, groupXs(filtered));
        // Map point 1100, 250 is the upper floor's group spot; the tap 10 pixels below it still
        // opens m2 with the chosen groups in their stored order.
        float[] upper = onScreen(filtered, 1100, 250);
        tap(filtered, upper[0], upper[1] + 10);
        Intent child = shadowOf(filtered).getNextStartedActivity();
        assertEquals("m2", child.getStringExtra("mapid"));
        assertEquals(List.of("g2", "g1"), child.getStringArrayListExtra("groupid"));
        // the upper floor shows their markers; back on the hall, it opens so again
        controllers.get(filtered).pause();
        int markers = container(start(child, 16), R.id.groupcontainer).getChildCount();
        assertTrue(markers > 0);
        controllers.get(filtered).resume();
        tap(filtered, upper[0], upper[1] + 10);
        controllers.get(filtered).pause();
        // A second tap on the same spot must open a child with the same number of group markers,
        // so the filter survives the trip back.
        assertEquals(markers, container(start(shadowOf(filtered).getNextStartedActivity(), 16), R.id.groupcontainer).getChildCount());
        controllers.get(filtered).resume();

        click(filtered, R.id.clearFilter);
        // Clearing the filter finishes this screen and reopens the selection, which is confirmed
        // with nothing chosen.
        assertTrue(filtered.isFinishing());
        selection = start(shadowOf(filtered).getNextStartedActivity(), 16);
        click(selection, android.R.id.button1);
        TCActivity unfiltered = start(shadowOf(selection).getNextStartedActivity(), 16);
        assertEquals("Exhibition hall", unfiltered.getSupportActionBar().getTitle());
        assertEquals(View.GONE, unfiltered.findViewById(R.id.clearFilter).getVisibility());
        // Unfiltered: the usual title, no clear button, no group markers, and a child map that
        // shows no group markers either.
        assertEquals(0, container(unfiltered, R.id.groupcontainer).getChildCount());
        tap(unfiltered, upper[0], upper[1] + 10);
        assertEquals(0, container(start(shadowOf(unfiltered).getNextStartedActivity(), 16), R.id.groupcontainer).getChildCount());
    }

    /** The x of each marker in the group container, in order. */
    private static List<Float> groupXs(TCActivity map) {
        List<Float> xs = new ArrayList<>();
        for (int i = 0; i < container(map, R.id.groupcontainer).getChildCount(); i++)
            xs.add(((FloorMarker) container(map, R.id.groupcontainer).getChildAt(i).getTag()).x);
        // Sorting makes the comparison before and after the pause independent of the order of the
        // views.
        Collections.sort(xs);
        return xs;
    }

    private static ListView findList(View view) {
        // Descends through each first child until it reaches a ListView.
        return view instanceof ListView ? (ListView) view : findList(((android.view.ViewGroup) view).getChildAt(0));
    }

    @Test
    public void withoutGroupsOnMapsOrRoutingPathsTheirButtonsHide() throws Exception {
        // The sample is loaded before the rows are deleted, so that no later sync brings them
        // back.
        sample();
        SpeakerDatabase.get().delete("groupitems", null, null);
        SpeakerDatabase.get().delete("indoor_routing_paths", null, null);
        // start is used rather than open, since open would sync the sample again and restore the
        // deleted rows.
        TCActivity map = start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TCActivity.class)
                .putExtra(TCActivity.EXTRA_SCREEN, ActivityLauncher.MAP_ACTIVITY).putExtra("eventid", "1105"), 16);
        // With no group items and no routing paths, both the search and navigate buttons are gone.
        assertEquals(View.GONE, map.findViewById(R.id.openSearch).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.openNavigate).getVisibility());
    }
}
