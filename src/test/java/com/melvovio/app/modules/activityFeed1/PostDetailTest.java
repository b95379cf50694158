/*
 * Robolectric tests of the post detail screen on a 360 by 640 dp xhdpi screen. They use the
 * FeedScreens helpers to sign in, open a post in TCActivity and wait until its data view shows.
 * Comments arrive ten to a page in rv_comments, and count reads the adapter's size. Touch events
 * are dispatched to the window so that the list scrolls, pages and pulls to refresh as it would
 * under a finger. Further tests cover the comment screen's result handed back to the post detail,
 * the result returned on back press, the likes list and image viewer opened by taps, the login
 * dialog when signed out, and settings that hide likes and comments.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.Host;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app1105300000937.R;
import com.melvovio.stubs.SampleEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import database.SpeakerDatabase;

import static com.melvovio.app.modules.activityFeed1.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post detail: post, comments, paging, refresh, like, comment, likes list, image, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostDetailTest {

    /**
     * Returns 0 until the adapter is set, so waits can poll this from the moment the screen opens.
     */
    private static int count(TCActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void showsThePostAndItsFirstPageOfComments() throws Exception {
        prepare("r5");
        TCActivity activity = post("p1", false);
        // The first page holds ten comments.
        waitFor(() -> count(activity) == 10);
        assertEquals("Ann Lee", text(activity, R.id.tv_name));
        assertEquals("Hall B, Booth 12", text(activity, R.id.tv_location));
        assertTrue(text(activity, R.id.tv_post_time).endsWith("ago"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_post_image).getVisibility());
        assertEquals("3", text(activity, R.id.tv_like));
        // Three likes show as one liker's name plus the other 3 - 1 = 2 counted.
        assertEquals("Grace Peters and 2 others", text(activity, R.id.tv_like_detail));
        // a comment's author without a picture shows the initials
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        // Position 0 is laid out on screen, so findViewByPosition returns its row.
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Tara Peters", ((android.widget.TextView) first.findViewById(R.id.tv_comment_user_name)).getText().toString());
        // An author without a picture shows initials: Tara Peters gives TP.
        assertEquals("TP", ((android.widget.TextView) first.findViewById(R.id.tv_comment_user_initial)).getText().toString());
    }

    @Test
    public void aTurnedScreenShowsThePostAndItsCommentsAgain() throws Exception {
        prepare("r5");
        // Built through an ActivityController rather than post, so that recreate can be called on
        // it.
        ActivityController<TCActivity> controller = Robolectric.buildActivity(TCActivity.class,
                Host.intent(PostDetailFragment.class.getName()).putExtra("KEY_EXTRA_DATA", "p1")).setup();
        waitFor(() -> count(controller.get()) == 10);
        // the fragment is kept, its view made anew
        TCActivity turned = controller.recreate().get();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.view_data).getVisibility());
        assertEquals("Ann Lee", text(turned, R.id.tv_name));
        assertEquals(10, count(turned));
    }

    @Test
    public void aPostByUserNameOnlyShowsItAndOneLikeNamesTheLiker() throws Exception {
        prepare(null);
        TCActivity activity = post("1870000000000000001", false);
        assertEquals("melvovio", text(activity, R.id.tv_name));
        // With a single like only the liker's name shows, with no "and N others".
        assertEquals("Hugo Ueda", text(activity, R.id.tv_like_detail));
    }

    /** A finger's drag over the comments, from and to fractions of their height, as the window gets it. */
    private static void dragComments(TCActivity activity, float from, float to) {
        // The decor view receives the events, so positions are window coordinates: the list's top
        // plus a fraction of its height. For a list with its top at 100 and a height of 400,
        // dragging from 0.99 to 0 goes from 496 up to 100, which scrolls toward the last comments.
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        drag(activity.getWindow().getDecorView(), at[1] + from * list.getHeight(), at[1] + to * list.getHeight());
    }

    private static void scrollToTheEnd(TCActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        // Drags at most 20 times, stopping once the list can scroll no further down.
        for (int i = 0; i < 20 && list.canScrollVertically(1); i++)
            dragComments(activity, 0.99f, 0);
    }

    @Test
    public void draggingToTheEndLoadsTheNextPageOnceAndAPullAtTheTopStartsOver() throws Exception {
        prepare("r5");
        TCActivity activity = post("p1", false);
        // tv_reply holds the post's total comment count, the size the list reaches once every page
        // is in.
        int replies = Integer.parseInt(text(activity, R.id.tv_reply));
        waitFor(() -> count(activity) == 10);
        scrollToTheEnd(activity);
        // a second drag to the end while that page is on its way asks for it no second time
        dragComments(activity, 0, 0.5f);
        dragComments(activity, 0.5f, 0);
        waitFor(() -> count(activity) == replies);
        // The extra idles give any second request for the page time to land; the count staying at
        // replies shows no rows were added twice.
        for (int i = 0; i < 20; i++)
            idle();
        assertEquals(replies, count(activity));
        // drags down scroll the comments back up; only at their top does a pull refresh
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.view_swipe_refresh);
        // Each downward drag of a fifth of the height scrolls the list back up while it can, and
        // must not start a refresh; the loop stops after 40 drags.
        for (int i = 0; i < 40 && list.canScrollVertically(-1); i++) {
            dragComments(activity, 0, 0.2f);
            assertFalse(swipe.isRefreshing());
        }
        assertFalse(list.canScrollVertically(-1));
        // A full-height drag starting at the list's top pulls to refresh.
        dragComments(activity, 0, 1);
        assertTrue(swipe.isRefreshing());
        // the refresh's end starts over, and the next page comes again
        ((PostDetailFragment) activity.getFragment()).onRefresh();
        waitFor(() -> count(activity) == 10);
        scrollToTheEnd(activity);
        waitFor(() -> count(activity) == replies);
    }

    /** Comments text through the comment screen that the reply button opens, and hands its result back. */
    private static void comment(TCActivity activity, String text) {
        // The reply button starts the comment screen for a result.
        activity.findViewById(R.id.view_reply).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLauncher.SCREEN_POST_ACTION, intent.getStringExtra(TCActivity.EXTRA_SCREEN));
        // Robolectric records the started intent without launching it, so the comment screen is
        // opened here as its own activity.
        TCActivity comment = open(intent);
        ((EditText) comment.findViewById(R.id.et_comment)).setText(text);
        comment.findViewById(R.id.btn_send).performClick();
        waitFor(comment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        // receiveResult delivers the comment screen's result intent to the post detail as the
        // answer to its request.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(comment).getResultIntent());
    }

    @Test
    public void aCommentBeforeTheNextPageShowsOnceWithEveryCommentOfTheServer() throws Exception {
        prepare("r5");
        TCActivity activity = post("p1", false);
        int replies = Integer.parseInt(text(activity, R.id.tv_reply));
        waitFor(() -> count(activity) == 10);
        comment(activity, "Me too");
        // The new comment joins the ten shown, making 11.
        waitFor(() -> count(activity) == 11);
        scrollToTheEnd(activity);
        // The server's comments plus the new one: for example, 12 on the server gives 13, so the
        // next page's copy of the new comment is not counted a second time.
        waitFor(() -> count(activity) == replies + 1);
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < replies + 1; i++) {
            // Rows off screen have no views, so each position is bound into a fresh holder to read
            // its text; replies + 1 distinct texts means no comment appears twice.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            shown.add(((android.widget.TextView) row.itemView.findViewById(R.id.tv_comment)).getText().toString());
        }
        assertEquals(replies + 1, shown.size());
        assertTrue(shown.contains("Me too"));
    }

    @Test
    public void anUnknownPostKeepsTheProgressAndNoPostIdCloses() throws Exception {
        prepare("r5");
        TCActivity activity = open(PostDetailFragment.class.getName(), "KEY_EXTRA_DATA", "p404");
        // 100 idles of about 10 ms each give the load time to finish. An unknown post leaves the
        // progress bar showing and the data hidden.
        for (int i = 0; i < 100; i++)
            idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_data).getVisibility());
        // Without KEY_EXTRA_DATA the screen finishes at once.
        assertTrue(open(PostDetailFragment.class.getName()).isFinishing());
    }

    @Test
    public void likeTogglesAndBackReturnsTheNewValues() throws Exception {
        prepare("r5");
        TCActivity activity = post("p2", false);
        int before = Integer.parseInt(text(activity, R.id.tv_like));
        // The like icon's alpha gives the state: 1 when liked, 0.2 when not.
        boolean liked = activity.findViewById(R.id.iv_like).getAlpha() == 1f;
        activity.findViewById(R.id.view_like).performClick();
        // A like adds one and an unlike takes one away; for example, 4 likes not yet liked gives
        // 5.
        String expected = String.valueOf(before + (liked ? -1 : 1));
        waitFor(() -> text(activity, R.id.tv_like).equals(expected));
        assertEquals(liked ? 0.2f : 1f, activity.findViewById(R.id.iv_like).getAlpha(), 0);
        if (!liked)
            assertEquals("Eva Sato and " + before + " others", text(activity, R.id.tv_like_detail));
        // Back returns a KEY_UPDATE_POST result carrying the new like count and state. There is no
        // comment count because none was added.
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("KEY_UPDATE_POST", result.getStringExtra("type"));
        assertEquals(expected, result.getStringExtra("KEY_LIKE_COUNT"));
        assertEquals(liked ? "0" : "1", result.getStringExtra("KEY_POST_LIKED_BY_USER"));
        assertNull(result.getStringExtra("KEY_COMMENT_COUNT"));
    }

    @Test
    public void signedOutLikeAndReplyAskToLogIn() throws Exception {
        prepare(null);
        TCActivity activity = post("p2", false);
        String likes = text(activity, R.id.tv_like);
        activity.findViewById(R.id.view_like).performClick();
        // Signed out, a tap on like or reply shows a dialog instead of acting.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.view_reply).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No screen was started, the like count is unchanged, and back returns no result.
        assertNull(next());
        assertEquals(likes, text(activity, R.id.tv_like));
        activity.onBackPressed();
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void aCommentReachesTheServerAndShowsJustNow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is America/New_York while the new comment's time is checked against
        // formatTimeAgo of now, and the finally block restores the old default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            prepare("r5");
            TCActivity activity = post("p2", false);
            int replies = Integer.parseInt(text(activity, R.id.tv_reply));
            comment(activity, "See you there");
            waitFor(() -> count(activity) == replies + 1);
            assertEquals(String.valueOf(replies + 1), text(activity, R.id.tv_reply));
            RecyclerView.LayoutManager layout = ((RecyclerView) activity.findViewById(R.id.rv_comments)).getLayoutManager();
            // The new comment is at position replies, the last of replies + 1 rows; the wait lets
            // the list lay out that row.
            waitFor(() -> layout.findViewByPosition(replies) != null);
            View last = layout.findViewByPosition(replies);
            assertEquals(KeyboardUtils.formatTimeAgo(System.currentTimeMillis()),
                    ((android.widget.TextView) last.findViewById(R.id.tv_comment_time)).getText().toString());
            // the server counts it too
            assertEquals(String.valueOf(replies + 1), text(post("p2", false), R.id.tv_reply));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theLikedByLineOpensWhoLikedAndTheImageOpensTheViewer() throws Exception {
        prepare("r5");
        TCActivity activity = post("p1", false);
        activity.findViewById(R.id.tv_like_detail).performClick();
        // next idles the main looper and returns the intent of the activity most recently started.
        Intent intent = next();
        assertEquals(ActivityLauncher.SCREEN_LIKED_BY, intent.getStringExtra(TCActivity.EXTRA_SCREEN));
        TCActivity likes = open(intent);
        android.widget.ListView list = likes.findViewById(R.id.lv_items);
        waitFor(() -> list.getAdapter() != null);
        Set<Object> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i));
        // Only the presence of both likers is checked, not their order.
        assertTrue(names.toString(), names.contains("Grace Peters") && names.contains("Clara Vos"));

        activity.findViewById(R.id.iv_post_image).performClick();
        intent = next();
        assertEquals(ActivityLauncher.SCREEN_IMAGE_VIEWER, intent.getStringExtra(TCActivity.EXTRA_SCREEN));
        TCActivity viewer = open(intent);
        assertEquals("Ann Lee", text(viewer, R.id.tv_name));
        // The viewer shows the post's author and waits until the image is set on the view.
        waitFor(() -> ((android.widget.ImageView) viewer.findViewById(R.id.iv_image)).getDrawable() != null);
    }

    @Test
    public void settingsThatDisableLikesAndCommentsHideThem() throws Exception {
        prepare("r5");
        // A settings row for event 1105 with likes and comments disabled, inserted before the post
        // is opened.
        SampleEvent.insert(SpeakerDatabase.get(), "activityfeedsettings",
                new JSONObject().put("eventid", "1105").put("disable_likes", "1").put("disable_comments", "1"));
        TCActivity activity = post("p1", false);
        assertEquals(View.GONE, activity.findViewById(R.id.view_like).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_reply).getVisibility());
    }
}
