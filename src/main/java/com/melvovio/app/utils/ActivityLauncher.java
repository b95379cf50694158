package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCActivity;

/**
 * Opens screens: each is a fragment, shown by TCActivity, named by its class.
 */
public class ActivityLauncher {

    public enum LaunchMode {
        /** The screen opens in an activity of its own. */
        Activity
    }

    public static final String SCREEN_ATTENDEE_DETAIL = "app.attendee.AttendeeDetailFragment";
    public static final String INFO = "app.leaderboard.LeaderboardInfoFragment";
    public static final String MAP_ACTIVITY = "app.floorplan.FloorPlanFragment";
    public static final String CATEGORY_SEARCH = "app.floorplan.CategorySelectionFragment";
    public static final String EXHIBITOR_PICKER = "app.floorplan.ExhibitorPickerFragment";
    public static final String SCREEN_LIKED_BY = "com.melvovio.app.modules.activityFeed1.LikesListFragment";
    public static final String SCREEN_IMAGE_VIEWER = "com.melvovio.app.modules.activityFeed1.ImageViewerFragment";
    public static final String SCREEN_POST_ACTION = "com.melvovio.app.modules.activityFeed1.PostActionFragment";

    /** The intent, with its extras, made to open screen under title. */
    public static Intent screenIntent(Activity activity, Intent intent, String screen, String title, boolean homeAsUp) {
        intent.setClass(activity, TCActivity.class);
        intent.putExtra(TCActivity.EXTRA_SCREEN, screen);
        intent.putExtra(TCActivity.EXTRA_TITLE, title);
        intent.putExtra(TCActivity.EXTRA_HOME_AS_UP, homeAsUp);
        return intent;
    }

    /** The screen's result reaches the current screen's onActivityResult with request code 0. */
    public static void launch(Activity activity, Intent intent, String screen, String title, LaunchMode mode, boolean homeAsUp) {
        activity.startActivityForResult(screenIntent(activity, intent, screen, title, homeAsUp), 0);
    }

    public static void launchDetail(Activity activity, Intent intent, String screen, String title) {
        launch(activity, intent, screen, title, LaunchMode.Activity, true);
    }

    /** The result reaches the current screen's onActivityResult through TCActivity. */
    public static void launchForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        activity.startActivityForResult(screenIntent(activity, intent, screen, title, true), requestCode);
    }

    /**
     * Opens the selection that the fragment's screen was opened from again, with the extras it was
     * given then, in place of that screen.
     */
    public static void openSelection(Activity activity, Fragment fragment) {
        Intent intent = new Intent().putExtras(fragment.getArguments());
        launch(activity, intent, CATEGORY_SEARCH, intent.getStringExtra("selectionLabel"), LaunchMode.Activity, false);
        activity.finish();
    }
}
