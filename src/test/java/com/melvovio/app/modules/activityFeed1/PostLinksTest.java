/*
 * Robolectric tests of a post's detail screen and the links inside it. Each test calls prepare
 * with a registrant id, or with null for the signed-out case. It opens a screen through post, then
 * taps a view, a menu item or a stretch of text. It then checks what followed: the intent that
 * next hands back, the latest dialog or toast, or the reports that FeedHandler's in-memory server
 * kept.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app1105300000937.R;
import com.melvovio.stubs.FeedHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.melvovio.app.modules.activityFeed1.FeedScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post detail's share, report, mentions, hashtags, links, phone numbers, social sources and profiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostLinksTest {

    /**
     * Post ids from the sample. The Facebook id is two numbers joined by an underscore, and the
     * tests expect them to become the address /1105000111/posts/2220001.
     */
    private static final String TWEET = "1870000000000000001", FACEBOOK = "1105000111_2220001";

    /**
     * Takes the next started intent and checks both its action and its data URI.
     */
    private static void assertOpens(String action, String data) {
        Intent intent = next();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * Joins the screen extra and the named extra with a space, for example SCREEN_ATTENDEE_DETAIL
     * + " r2". An absent extra shows up as "null".
     */
    private static String screenOpened(String extra) {
        Intent intent = next();
        return intent.getStringExtra(TCActivity.EXTRA_SCREEN) + " " + intent.getStringExtra(extra);
    }

    @Test
    public void shareSendsThePostsAddressAndPicture() throws Exception {
        prepare("r5");
        TCActivity activity = post("p1", true);
        shadowOf(activity).clickMenuItem(77);
        // next can give null until the chooser has started, so the loop polls it up to 501 times
        // in all.
        Intent chooser = next();
        for (int i = 0; chooser == null && i < 500; i++)
            chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the post's web address, built from the event number and the post id
        // p1.
        assertEquals("https://events.melvovio.example/activityfeed2/event/1105/post/p1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareAsksForStorageWhereNeededAndAnAnswerClearsThePendingShare() throws Exception {
        prepare("r5");
        TCActivity activity = post("p2", true);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shareBefore10(activity);
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(77, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Reads the fragment's private field by name, so renaming pendingPost breaks this line. A
        // null value means the denied answer dropped the pending share.
        assertNull(ReflectionHelpers.getField(activity.getFragment(), "pendingPost"));
        // Fifty empty polls show that a denial never starts the chooser.
        for (int i = 0; i < 50; i++)
            assertNull(next());
        activity = post("p2", true);
        shareBefore10(activity);
        activity.onRequestPermissionsResult(77, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = next();
        for (int i = 0; chooser == null && i < 500; i++)
            chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    /** Taps share as on Android 9, where saving the picture needs the storage permission. */
    private static void shareBefore10(TCActivity activity) {
        // Only the click runs as API 28. The finally block puts 35 back even if the click throws,
        // so later code in the same sandbox sees that value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            activity.findViewById(R.id.ll_share).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Robolectric records the permission request as a started activity. Taking it here keeps
        // it from being the next intent the caller reads.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
    }

    @Test
    public void signedOutShareAsksToLogIn() throws Exception {
        prepare(null);
        TCActivity activity = post("p1", true);
        shadowOf(activity).clickMenuItem(77);
        // Without a signed-in registrant the share shows a dialog and starts nothing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(next());
    }

    @Test
    public void reportsOfThePostAndOfACommentReachTheServer() throws Exception {
        prepare("r5");
        TCActivity activity = post("p1", false);
        // New reports are indexed from the count taken before the clicks, so entries already in
        // the static list don't shift them.
        int reports = FeedHandler.reports.size();
        activity.findViewById(R.id.iv_report_abuse_post).performClick();
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 of the reasons dialog is expected to send the reason "spam". Row 2, used below, is
        // expected to send "inappropriate".
        reasons.performItemClick(reasons.getChildAt(0), 0, 0);
        waitFor(() -> "Thank you, the report was sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("p1 spam r5", report(reports));

        RecyclerView list = activity.findViewById(R.id.rv_comments);
        // findViewByPosition returns null until the comment list has laid out its first row, so
        // the test waits for it.
        waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.image_view_show_report_dialog_comments).performClick();
        reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        reasons.performItemClick(reasons.getChildAt(2), 2, 2);
        // Waits until both the post's report and the comment's report have reached the server.
        waitFor(() -> FeedHandler.reports.size() == reports + 2);
        assertEquals("c1 inappropriate r5", report(reports + 1));
    }

    /**
     * Formats report i as "postid reason registrantid", for example "p1 spam r5".
     */
    private static String report(int i) {
        return FeedHandler.reports.get(i).optString("postid") + " " + FeedHandler.reports.get(i).optString("reason")
                + " " + FeedHandler.reports.get(i).optString("registrantid");
    }

    @Test
    public void aMentionOpensThatPersonUnlessSignedOutWithLoginEnabled() throws Exception {
        prepare("r5");
        tap(post("p1", false), "@Ben_Quist");
        assertEquals(ActivityLauncher.SCREEN_ATTENDEE_DETAIL + " r2", screenOpened("id"));
        prepare(null);
        // Signed out, the same mention opens nothing.
        tap(post("p1", false), "@Ben_Quist");
        assertNull(next());
    }

    @Test
    public void hashtagsLinksAndNumbersOpenWhereTheyBelong() throws Exception {
        prepare("r5");
        TCActivity activity = post("p1", false);
        tap(activity, "#melvovio2026");
        Intent intent = next();
        // The hashtag opens the feed screen with the tag, without its '#', in KEY_EXTRA_DATA.
        assertEquals(FeedFragment.class.getName() + " melvovio2026", intent.getStringExtra(TCActivity.EXTRA_SCREEN) + " " + intent.getStringExtra("KEY_EXTRA_DATA"));
        ListView feed = open(intent).findViewById(R.id.lv_items);
        waitFor(() -> feed.getAdapter() != null);
        // Expects four results, which /feed/hashtag finds by matching "#melvovio2026" as a whole
        // word in any letter case among the event's posts.
        assertEquals(4, feed.getAdapter().getCount());
        tap(activity, "https://example.org/keynote");
        assertOpens(Intent.ACTION_VIEW, "https://example.org/keynote");
        tap(activity, "+49 30 1234567");
        // The spaces of "+49 30 1234567" are dropped in the dial URI, giving "tel:+49301234567".
        assertOpens(Intent.ACTION_DIAL, "tel:+49301234567");
        // A hashtag in a tweet opens Twitter's page for that tag.
        tap(post(TWEET, false), "#melvovio2026");
        assertOpens(Intent.ACTION_VIEW, "https://twitter.com/hashtag/melvovio2026");
        // A hashtag in a Facebook post opens the post itself rather than a page for the tag.
        tap(post(FACEBOOK, false), "#melvovio2026");
        assertOpens(Intent.ACTION_VIEW, "https://www.facebook.com/1105000111/posts/2220001");
    }

    @Test
    public void socialBarsOpenTheSourceAndAuthorsOpenTheirProfile() throws Exception {
        prepare("r5");
        post(TWEET, false).findViewById(R.id.view_on_social).performClick();
        // The tweet's status address ends in the post id.
        assertOpens(Intent.ACTION_VIEW, "https://twitter.com/melvovio/status/" + TWEET);
        post(FACEBOOK, false).findViewById(R.id.view_on_social).performClick();
        assertOpens(Intent.ACTION_VIEW, "https://www.facebook.com/1105000111/posts/2220001");
        // The author's name or picture opens that registrant: p1 leads to r1, and p2 leads to r10.
        post("p1", false).findViewById(R.id.tv_name).performClick();
        assertEquals(ActivityLauncher.SCREEN_ATTENDEE_DETAIL + " r1", screenOpened("id"));
        post("p2", false).findViewById(R.id.ll_profile_picture).performClick();
        assertEquals(ActivityLauncher.SCREEN_ATTENDEE_DETAIL + " r10", screenOpened("id"));
        post("p3", false).findViewById(R.id.tv_name).performClick();
        // p3's name starts nothing.
        assertNull(next());
        // a post of no source takes likes and replies
        TCActivity plain = post("p4", false);
        assertTrue(plain.findViewById(R.id.view_like).isEnabled());
        assertTrue(plain.findViewById(R.id.view_reply).isEnabled());
    }
}
