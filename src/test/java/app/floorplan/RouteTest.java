/*
 * Robolectric tests of indoor routing on the floor plan. A route is given by startId and endId
 * extras or chosen through the exhibitor picker, and the points held by the path drawer are
 * compared as mapId:id strings. The tests follow a route across maps through its arrow marker.
 * They also check the offer to open the start's map when neither end is on the shown map, and the
 * alert shown when no route exists or an end is missing.
 */
package app.floorplan;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app1105300000937.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import routing.RouteCalculator;
import routing.RouteSegment;

import static app.floorplan.MapScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteTest {

    /** The ids of the route drawn, or null. */
    @SuppressWarnings("unchecked")
    private static List<String> route(TCActivity map) {
        // Reads the path drawer's private points list by reflection; null means no route is drawn.
        List<RouteCalculator.RoutePoint> points = (List<RouteCalculator.RoutePoint>) field(map.findViewById(R.id.pathdrawer), "points");
        if (points == null)
            return null;
        List<String> ids = new ArrayList<>();
        for (RouteCalculator.RoutePoint point : points)
            ids.add(point.mapId + ":" + point.id);
        return ids;
    }

    /** Chooses the exhibitor named in the picker that from (101) or to (102) opens. */
    private static void choose(TCActivity map, int button, String name) throws Exception {
        click(map, button);
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivityLauncher.EXHIBITOR_PICKER, request.intent.getStringExtra(TCActivity.EXTRA_SCREEN));
        assertEquals(button == R.id.from ? 101 : 102, request.requestCode);
        // The picker is started from the request as the app would start it.
        TCActivity picker = start(request.intent, 16);
        ListView list = (ListView) picker.getFragment().getView();
        // Each row whose item equals the name is clicked; the picker must finish after the click.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(name))
                shadowOf(list).performItemClick(i);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are delivered back to the map as an activity result
        // for the original request.
        shadowOf(map).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static String alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is not showing, so tests can
        // assert that no alert is open.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void startAndEndArgumentsDrawTheShortestRouteWithBothPins() throws Exception {
        TCActivity map = open(16, "eventid", "1105", "startId", "e1", "endId", "e3");
        // the nearest routing points of e1 and e3 are p1 and p5; p2-p3-p4-p5 is shorter than p2-p10-p5
        assertEquals(List.of("m1:e1", "m1:p1", "m1:p2", "m1:p3", "m1:p4", "m1:p5", "m1:e3"), route(map));
        // One pin each in the start and end containers, and the route picker bar shows because a
        // route was given.
        assertEquals(1, container(map, R.id.routeacontainer).getChildCount());
        assertEquals(1, container(map, R.id.routebcontainer).getChildCount());
        assertEquals(View.VISIBLE, map.findViewById(R.id.routepicker).getVisibility());
    }

    @Test
    public void aRouteToTheOtherMapLeavesByAnArrowThatOpensItWithTheRoute() throws Exception {
        TCActivity map = open(16, "eventid", "1105");
        click(map, R.id.openNavigate);
        assertEquals(View.VISIBLE, map.findViewById(R.id.routepicker).getVisibility());
        choose(map, R.id.from, "Acme Robotics");
        choose(map, R.id.to, "Stark Audio");
        assertEquals("Acme Robotics", ((TextView) map.findViewById(R.id.start)).getText().toString());
        assertEquals("Stark Audio", ((TextView) map.findViewById(R.id.end)).getText().toString());
        click(map, R.id.navigate);
        // On the hall the list holds the start exhibitor but not e4, which lies on m2; the drawn
        // points go on past p6 into m2's p7 and p8.
        assertEquals(List.of("m1:e1", "m1:p1", "m1:p2", "m1:p6", "m2:p7", "m2:p8"), route(map));
        View arrow = container(map, R.id.routebcontainer).getChildAt(0);
        // The end container holds the exit arrow rather than a pin.
        assertTrue(arrow.getTag() instanceof RouteSegment);

        arrow.performClick();
        Intent other = shadowOf(map).getNextStartedActivity();
        assertEquals("m2", other.getStringExtra("mapid"));
        TCActivity upper = start(other, 16);
        assertEquals("Upper floor", upper.getSupportActionBar().getTitle());
        // On the upper floor the same path ends at e4 and leaves out e1, and the start container
        // holds the arrow back.
        assertEquals(List.of("m1:p1", "m1:p2", "m1:p6", "m2:p7", "m2:p8", "m2:e4"), route(upper));
        assertTrue(container(upper, R.id.routeacontainer).getChildAt(0).getTag() instanceof RouteSegment);
        assertEquals(1, container(upper, R.id.routebcontainer).getChildCount());

        click(upper, R.id.clearEnd);
        // Clearing the end removes the route, both markers and the end label.
        assertNull(route(upper));
        assertEquals(0, container(upper, R.id.routeacontainer).getChildCount() + container(upper, R.id.routebcontainer).getChildCount());
        assertEquals("", ((TextView) upper.findViewById(R.id.end)).getText().toString());
    }

    @Test
    public void withNeitherEndHereTheStartsMapIsOffered() throws Exception {
        TCActivity upper = open(16, "eventid", "1105", "mapid", "m2");
        choose(upper, R.id.from, "Acme Robotics");
        choose(upper, R.id.to, "Initech Labs");
        click(upper, R.id.navigate);
        // Opened on m2 with both exhibitors on m1, nothing is drawn here, and the alert names the
        // hall.
        assertNull(route(upper));
        assertTrue(alert().contains("Exhibition hall"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(10);
        Intent hall = shadowOf(upper).getNextStartedActivity();
        assertEquals("m1", hall.getStringExtra("mapid"));
        // The positive button starts m1 with both ends, where the seven-point route of the first
        // test is drawn.
        assertEquals("e1", hall.getStringExtra("startId"));
        assertEquals("e3", hall.getStringExtra("endId"));
        assertEquals(7, route(start(hall, 16)).size());
    }

    @Test
    public void unconnectedOrMissingEndsShowTheRouteAlert() throws Exception {
        TCActivity map = open(16, "eventid", "1105");
        choose(map, R.id.from, "Acme Robotics");
        click(map, R.id.navigate);
        // With only a start chosen, navigate shows the no-route alert.
        assertEquals("No route could be found between these two places.", alert());
        ShadowDialog.getLatestDialog().dismiss();

        choose(map, R.id.to, "Umbrella Storage");
        click(map, R.id.navigate);
        assertEquals("No route could be found between these two places.", alert());
        // An end that no path reaches gives the same alert and draws nothing.
        assertNull(route(map));
        ShadowDialog.getLatestDialog().dismiss();

        // a cleared start is no start
        choose(map, R.id.to, "Initech Labs");
        click(map, R.id.navigate);
        // A connected pair draws a seven-point route; after clearing the start, navigate fails
        // again and the drawn route is removed.
        assertEquals(7, route(map).size());
        click(map, R.id.clearStart);
        click(map, R.id.navigate);
        assertEquals("No route could be found between these two places.", alert());
        assertNull(route(map));
    }
}
