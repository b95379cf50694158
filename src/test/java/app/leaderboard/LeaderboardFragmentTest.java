/*
 * Robolectric tests of the leaderboard screen against the points table held in LeaderboardHandler.
 * The top three fill fixed slots, and the rest fill a RecyclerView that loads pages on scroll and
 * reloads on refresh. Each test syncs the sample event and copies the points; the After method
 * writes them back, so any test may change the ranking. The tests also cover the signed-in row's
 * highlight, the empty and offline cases, and which screen a tap or the info menu opens.
 */
package app.leaderboard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.Host;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app1105300000937.R;
import com.melvovio.stubs.LeaderboardHandler;
import com.melvovio.stubs.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import theme.ThemeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    private Application app;
    /**
     * A copy of the points made by a JSON round trip, so later puts and removes on the shared
     * table leave it unchanged.
     */
    private JSONObject savedPoints;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.sync();
        // The copy is taken after the sync so it holds the sample's points.
        savedPoints = new JSONObject(LeaderboardHandler.points.toString());
    }

    @After
    public void restorePoints() throws Exception {
        // Every saved entry is written back, which also undoes removals; r62 is dropped
        // afterwards, since refreshShowsNewRanking puts it.
        for (String id : savedPoints.keySet())
            LeaderboardHandler.points.put(id, savedPoints.get(id));
        LeaderboardHandler.points.remove("r62");
    }

    private Activity open() {
        // setup runs the activity through create, start, resume and visible, so the fragment
        // begins loading at once.
        return Robolectric.buildActivity(TCActivity.class, Host.intent(LeaderboardFragment.class.getName())).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForRankOne(Activity activity, String name) throws InterruptedException {
        // The ranking arrives asynchronously, so tests wait until the first slot shows the
        // expected name.
        Host.waitFor(() -> text(activity, R.id.tv_name1).equals(name));
    }

    @Test
    public void showsTopThreeAndListWithSignedInRowHighlighted() throws Exception {
        SignIn.as(app, "r10");
        Activity activity = open();
        waitForRankOne(activity, "Ann Lee");
        assertEquals("600pt", text(activity, R.id.tv_point1));
        assertEquals("Ben Quist", text(activity, R.id.tv_name2));
        assertEquals("CV", text(activity, R.id.tv_profile_initial3));
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        // 47 rows are positions 4 to 50, after the top three; row index i holds position i plus 4,
        // so position 10 is index 6.
        assertEquals(47, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_leader_board).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // r10 is at position 10, the 7th row of the list; the row before it is plain
        View own = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("10", ((TextView) own.findViewById(R.id.tv_rank)).getText().toString());
        // The signed-in row takes the theme's premiumCellBgColor; the row before it is plain
        // white.
        assertEquals(ThemeUtils.getColor("premiumCellBgColor"), ((ColorDrawable) own.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) list.findViewHolderForAdapterPosition(5).itemView.getBackground()).getColor());
    }

    /** A drag, then scrolling down at the end of the list. */
    private static void dragToEnd(RecyclerView list) throws Exception {
        // The list is moved to its last row first, so the scroll seen by the listeners happens at
        // the end.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        // The registered listeners are read from RecyclerView's private mScrollListeners field,
        // and each is told of a drag and a 10-pixel scroll down.
        for (RecyclerView.OnScrollListener listener : (List<RecyclerView.OnScrollListener>) field.get(list)) {
            listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_DRAGGING);
            listener.onScrolled(list, 0, 10);
        }
    }

    private static String firstRank(RecyclerView list) {
        // Scrolls back to the top so that the first view holder is bound before its rank is read.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_rank)).getText().toString();
    }

    @Test
    public void loadMoreKeepsTheTopThreeAndRefreshReloadsFromAbove() throws Exception {
        Activity activity = open();
        waitForRankOne(activity, "Ann Lee");
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        // each page replaces the list: the top three, then positions 51 to 100, then 101 to 135
        dragToEnd(list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 50);
        assertEquals("51", firstRank(list));
        dragToEnd(list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 35);
        assertEquals("101", firstRank(list));
        // After both pages, the fixed slots still show the first three.
        assertEquals("600pt", text(activity, R.id.tv_point1));
        assertEquals("Ben Quist", text(activity, R.id.tv_name2));
        assertEquals("580pt", text(activity, R.id.tv_point3));
        // past the last position nothing comes, and the list stays
        dragToEnd(list);
        // The wait also needs the loading indicator gone, so the end has been reached rather than
        // a load still running.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 35 && activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_leader_board).getVisibility());

        // a refresh reloads from 25 positions above the first list row (position 101): 77 onwards
        ((SwipeRefreshLayout.OnRefreshListener) ((TCActivity) activity).getFragment()).onRefresh();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 50);
        assertEquals("77", firstRank(list));
        // The top slots are filled again after the refresh.
        assertEquals("Ann Lee", text(activity, R.id.tv_name1));
    }

    @Test
    public void refreshShowsNewRanking() throws Exception {
        Activity activity = open();
        waitForRankOne(activity, "Ann Lee");
        // r62 gets 1000 points, more than the leader's 600, so after the refresh it takes the
        // first slot and the former leader moves to the second.
        LeaderboardHandler.points.put("r62", 1000);
        ((SwipeRefreshLayout.OnRefreshListener) ((TCActivity) activity).getFragment()).onRefresh();
        Host.waitFor(() -> text(activity, R.id.tv_point1).equals("1000pt"));
        assertEquals("Ann Lee", text(activity, R.id.tv_name2));
        // Ann Lee's photo takes the slot where Ben Quist's initials were
        ViewGroup ring = activity.findViewById(R.id.view_profile_pic2);
        View photo = activity.findViewById(R.id.iv_profile_picture2);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The photo view comes after the initials view in the ring, so it is drawn over them.
        assertTrue(ring.indexOfChild(photo) > ring.indexOfChild(activity.findViewById(R.id.tv_profile_initial2)));
    }

    @Test
    public void theKeptScreenShowsItsListInANewViewOnRefresh() throws Exception {
        ActivityController<TCActivity> controller = Robolectric.buildActivity(TCActivity.class,
                Host.intent(LeaderboardFragment.class.getName())).setup();
        waitForRankOne(controller.get(), "Ann Lee");
        // turned: the fragment is kept, its view made anew
        TCActivity activity = controller.recreate().get();
        ((SwipeRefreshLayout.OnRefreshListener) activity.getFragment()).onRefresh();
        waitForRankOne(activity, "Ann Lee");
        RecyclerView list = activity.findViewById(R.id.rv_leader);
        // The refresh must reach the RecyclerView of the new view, which again shows 47 rows.
        assertEquals(47, list.getAdapter().getItemCount());
    }

    @Test
    public void anEventWithoutRankingShowsTheInstructions() throws Exception {
        // Removing every saved id leaves no ranking at all.
        for (String id : savedPoints.keySet())
            LeaderboardHandler.points.remove(id);
        Activity activity = open();
        Host.waitFor(() -> activity.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        assertEquals(ThemeUtils.getText("leaderboard_label_instruction_text"), text(activity, R.id.tv_message));
        // The empty view shows the instruction label while the loading view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.view_loading).getVisibility());
    }

    @Test
    public void offlineMessageShowsOnce() throws Exception {
        Activity activity = open();
        waitForRankOne(activity, "Ann Lee");
        // With no active network, the first refresh shows the connection toast.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LeaderboardFragment fragment = (LeaderboardFragment) ((TCActivity) activity).getFragment();
        fragment.onRefresh();
        Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
        fragment.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        // A second refresh while offline adds no toast, even after the looper is idled.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(ThemeUtils.getText("general_alert_message_please_check_your_connection"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAPersonFollowsTheLoginSetting() throws Exception {
        Activity activity = open();
        waitForRankOne(activity, "Ann Lee");
        // signed out, with login setting "loginenabled": nothing opens
        activity.findViewById(R.id.iv_profile_picture1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Signed in as r5, the same tap opens the attendee detail screen for the first-ranked
        // person.
        SignIn.as(app, "r5");
        activity.findViewById(R.id.iv_profile_picture1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLauncher.SCREEN_ATTENDEE_DETAIL, detail.getStringExtra(TCActivity.EXTRA_SCREEN));
        Activity attendee = Robolectric.buildActivity(TCActivity.class, detail).setup().get();
        assertEquals("Ann Lee", text(attendee, R.id.tv_name));
        // The detail screen shows that person's name and company.
        assertEquals("Acme", text(attendee, R.id.tv_company));
    }

    @Test
    public void infoMenuOpensTheInstructions() throws Exception {
        Activity activity = open();
        shadowOf(activity).clickMenuItem(77);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLauncher.INFO, info.getStringExtra(TCActivity.EXTRA_SCREEN));
        Activity infoScreen = Robolectric.buildActivity(TCActivity.class, info).setup().get();
        // The info screen shows the same instruction label as the empty leaderboard.
        assertEquals(ThemeUtils.getText("leaderboard_label_instruction_text"), text(infoScreen, R.id.tv_message));
    }
}
