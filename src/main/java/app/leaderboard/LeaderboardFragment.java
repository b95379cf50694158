/*
 * Shows a ranked leaderboard. The first three records fill a podium of photo-or-initials slots.
 * When more than three arrive, the rest become rows in a RecyclerView whose adapter reads the
 * fragment's record list shifted by three. Loads run through one LoadLeaderboardTask at a time,
 * which fetches a page for an offset in the background and hands the result to populateRecords on
 * the main thread. The first load starts in onCreate with offset -1; later ones come from
 * pull-to-refresh or from scrolling to the list's end, and pass through loadLeaderboard,
 * computeOffset and startLoad. The instance is retained across configuration changes, so records,
 * offset and task outlive each view, while onCreateView rebinds the view fields.
 */
package app.leaderboard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventTracker;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.Network;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ButtonUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app1105300000937.R;
import theme.ThemeUtils;
import session.UserSession;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements both listeners itself. onClick serves the podium photos, the initials and every list
 * row, each of which carries its JsonRecord as a view tag. onRefresh serves the swipe-to-refresh
 * layout.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    //UI Components
    private View profileRing1, profileRing2, profileRing3;
    /**
     * Each podium slot has a photo view and an initials view, and bindTopUser makes one of the
     * pair visible depending on whether the record has an image URL.
     */
    private RoundedImageView profilePhoto1, profilePhoto2, profilePhoto3;
    private TextView profileInitial1, profileInitial2, profileInitial3;
    private TextView nameView1, nameView2, nameView3;
    private TextView pointsView1, pointsView2, pointsView3;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Theme text color read in onCreateView and handed to the adapter, which passes it to every
     * row it creates.
     */
    private int textColor;
    //Adapter
    private LeaderboardAdapter adapter;
    //Data members
    private String currentUserId;
    /**
     * Only one task is referenced at a time. startLoad cancels this one before replacing it, and
     * onDestroy cancels it if it is still running.
     */
    private LoadLeaderboardTask loadTask;
    /**
     * currentOffset starts at -1, which onCreate passes to the first task and which
     * populateRecords reads as the first load; after that, computeOffset stores the offset of each
     * load it starts. The other three are scratch values that the scroll listener refreshes on
     * each downward scroll.
     */
    private int currentOffset = -1, visibleItemCount, firstVisibleItem, totalItemCount;
    /**
     * Latest non-empty result: indices 0 to 2 fill the podium, and index 3 onward feed the list
     * adapter. An empty or null result never replaces a non-empty list.
     */
    private List<JsonRecord> records;
    /**
     * Set when the user starts dragging the list and cleared when a load-more fires, so one drag
     * triggers at most one load-more.
     */
    private boolean pendingLoadMore;
    /**
     * The current user's adapter position plus one, found on the first load; it is not reset
     * between loads.
     */
    private int userRowIndex;
    /**
     * Keeps the no-connection toast to a single showing per fragment instance, and the retained
     * instance keeps it across rotations.
     */
    private boolean offlineWarningShown = false;

    /**
     * Starts a fresh task for the given offset after cancelling any previous one with
     * interruption. The new task reaches this fragment only through a weak reference, so it does
     * not keep a destroyed fragment alive.
     */
    private void startLoad(int offset, boolean loadMore) {
        AppLog.Logger.debug("TC : Leaderboard", "Loading data from offset : " + offset);

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadLeaderboardTask(this, loadMore, offset);
        loadTask.execute();
    }

    /**
     * Entry point for refresh and load-more. While a task is running the request is dropped and
     * its indicator hidden, so a pull does not leave a spinner with no load behind it; otherwise
     * computeOffset decides whether to start one. The connection toast is only a notice and does
     * not stop the load.
     */
    private void loadLeaderboard(boolean loadMore) {
        if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            AppLog.Logger.debug("Leaderboard", "Skip Loading already loading : " + loadMore);
            hideLoadingIndicator(loadMore);
            return;
        }

        computeOffset(loadMore);

        if (!offlineWarningShown && !Network.isConnected(getContext())) {
            Toast.makeText(getContext(), ThemeUtils.getText("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            offlineWarningShown = true;
        }
    }

    /**
     * Stops the indicator the request would have shown: the footer progress bar for load-more, the
     * swipe spinner for a refresh. The refresh branch is gated on progressBar, which onCreateView
     * binds together with swipeRefresh.
     */
    private void hideLoadingIndicator(boolean loadMore) {
        if (loadMore) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else if (progressBar != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fills one podium slot. The name is the first name, a space, then the last name, leaving out
     * empty parts, so "Ann" with no last name shows "Ann ". Points get the short label appended
     * with no space, e.g. "120pt" with the default label, while onCreateView's placeholder puts a
     * space before it.
     */
    private void bindTopUser(String imageUrl, String firstName, String lastName, String points,
                             RoundedImageView photoView, TextView nameView,
                             TextView pointsView, TextView initialView) {
        StringBuilder nameBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(firstName))
            nameBuilder.append(firstName).append(" ");
        if (!StringUtils.isEmpty(lastName))
            nameBuilder.append(lastName);
        nameView.setText(nameBuilder);

        pointsView.setText(points + ThemeUtils.getTextOrDefault("general_label_points_short", "pt"));

        if (StringUtils.isEmpty(imageUrl)) {
            photoView.setVisibility(View.GONE);
            initialView.setVisibility(View.VISIBLE);
            initialView.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            photoView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);
            ImageLoader.load(photoView, imageUrl);
        }
    }

    /**
     * Applies a finished load. The new list replaces the previous one rather than being appended,
     * and the adapter reads this.records, so the list always shows the latest result. One to three
     * records fill only the podium and then reach the empty state below. Four or more fill the
     * podium, show the list and wire its scrolling, and only that case reads offset and loadMore.
     */
    private void populateRecords(final List<JsonRecord> records,
                                 final boolean loadMore, int offset) {
        // A failed or empty page keeps what is already on screen; the empty state shows only when
        // nothing has been loaded yet.
        if (records == null || records.isEmpty()) {
            if (this.records != null && !this.records.isEmpty()) {
                return;
            }
            showEmptyState();
            return;
        }

        this.records = records;
        int size = this.records.size();
        AppLog.Logger.debug("TC : Leaderboard", "Got size of record : " + size);

        // The cases differ only in how many podium slots they fill. Slots beyond the count keep
        // what they showed before, such as the placeholder points from onCreateView.
        switch (size) {
            case 1:
                profilePhoto1.setTag(records.get(0));
                profileInitial1.setTag(records.get(0));

                bindTopUser(records.get(0).data.get("ImageUrl"),
                        records.get(0).data.get("FirstName"),
                        records.get(0).data.get("Name"),
                        records.get(0).data.get("Points"),
                        profilePhoto1, nameView1, pointsView1, profileInitial1);

                // The accessibility text gets the full name, the fixed rank 1 and the points; on
                // the podium the rank comes from the slot, not from the record's Position field.
                String contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(0).data.get("FirstName"), records.get(0).data.get("Name")), 1, records.get(0).data.get("Points"));
                profileRing1.setContentDescription(contDesc);
                nameView1.setContentDescription(contDesc);
                pointsView1.setContentDescription(contDesc);
                break;
            case 2:
                profilePhoto1.setTag(records.get(0));
                profileInitial1.setTag(records.get(0));

                bindTopUser(records.get(0).data.get("ImageUrl"),
                        records.get(0).data.get("FirstName"),
                        records.get(0).data.get("Name"),
                        records.get(0).data.get("Points"),
                        profilePhoto1, nameView1, pointsView1, profileInitial1);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(0).data.get("FirstName"), records.get(0).data.get("Name")), 1, records.get(0).data.get("Points"));
                profileRing1.setContentDescription(contDesc);
                nameView1.setContentDescription(contDesc);
                pointsView1.setContentDescription(contDesc);

                profilePhoto2.setTag(records.get(1));
                profileInitial2.setTag(records.get(1));

                bindTopUser(records.get(1).data.get("ImageUrl"),
                        records.get(1).data.get("FirstName"),
                        records.get(1).data.get("Name"),
                        records.get(1).data.get("Points"),
                        profilePhoto2, nameView2, pointsView2, profileInitial2);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(1).data.get("FirstName"), records.get(1).data.get("Name")), 2, records.get(1).data.get("Points"));
                profileRing2.setContentDescription(contDesc);
                nameView2.setContentDescription(contDesc);
                pointsView2.setContentDescription(contDesc);
                break;
            case 3:
                profilePhoto1.setTag(records.get(0));
                profileInitial1.setTag(records.get(0));

                bindTopUser(records.get(0).data.get("ImageUrl"),
                        records.get(0).data.get("FirstName"),
                        records.get(0).data.get("Name"),
                        records.get(0).data.get("Points"),
                        profilePhoto1, nameView1, pointsView1, profileInitial1);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(0).data.get("FirstName"), records.get(0).data.get("Name")), 1, records.get(0).data.get("Points"));
                profileRing1.setContentDescription(contDesc);
                nameView1.setContentDescription(contDesc);
                pointsView1.setContentDescription(contDesc);

                profilePhoto2.setTag(records.get(1));
                profileInitial2.setTag(records.get(1));

                bindTopUser(records.get(1).data.get("ImageUrl"),
                        records.get(1).data.get("FirstName"),
                        records.get(1).data.get("Name"),
                        records.get(1).data.get("Points"),
                        profilePhoto2, nameView2, pointsView2, profileInitial2);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(1).data.get("FirstName"), records.get(1).data.get("Name")), 2, records.get(1).data.get("Points"));
                profileRing2.setContentDescription(contDesc);
                nameView2.setContentDescription(contDesc);
                pointsView2.setContentDescription(contDesc);

                profilePhoto3.setTag(records.get(2));
                profileInitial3.setTag(records.get(2));

                bindTopUser(records.get(2).data.get("ImageUrl"),
                        records.get(2).data.get("FirstName"),
                        records.get(2).data.get("Name"),
                        records.get(2).data.get("Points"),
                        profilePhoto3, nameView3, pointsView3, profileInitial3);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(2).data.get("FirstName"), records.get(2).data.get("Name")), 3, records.get(2).data.get("Points"));
                profileRing3.setContentDescription(contDesc);
                nameView3.setContentDescription(contDesc);
                pointsView3.setContentDescription(contDesc);
                break;
            default:
                profilePhoto1.setTag(records.get(0));
                profileInitial1.setTag(records.get(0));

                bindTopUser(records.get(0).data.get("ImageUrl"),
                        records.get(0).data.get("FirstName"),
                        records.get(0).data.get("Name"),
                        records.get(0).data.get("Points"),
                        profilePhoto1, nameView1, pointsView1, profileInitial1);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(0).data.get("FirstName"), records.get(0).data.get("Name")), 1, records.get(0).data.get("Points"));
                profileRing1.setContentDescription(contDesc);
                nameView1.setContentDescription(contDesc);
                pointsView1.setContentDescription(contDesc);

                profilePhoto2.setTag(records.get(1));
                profileInitial2.setTag(records.get(1));

                bindTopUser(records.get(1).data.get("ImageUrl"),
                        records.get(1).data.get("FirstName"),
                        records.get(1).data.get("Name"),
                        records.get(1).data.get("Points"),
                        profilePhoto2, nameView2, pointsView2, profileInitial2);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(1).data.get("FirstName"), records.get(1).data.get("Name")), 2, records.get(1).data.get("Points"));
                profileRing2.setContentDescription(contDesc);
                nameView2.setContentDescription(contDesc);
                pointsView2.setContentDescription(contDesc);

                profilePhoto3.setTag(records.get(2));
                profileInitial3.setTag(records.get(2));

                bindTopUser(records.get(2).data.get("ImageUrl"),
                        records.get(2).data.get("FirstName"),
                        records.get(2).data.get("Name"),
                        records.get(2).data.get("Points"),
                        profilePhoto3, nameView3, pointsView3, profileInitial3);

                contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                        StringUtils.fullName(records.get(2).data.get("FirstName"), records.get(2).data.get("Name")), 3, records.get(2).data.get("Points"));
                profileRing3.setContentDescription(contDesc);
                nameView3.setContentDescription(contDesc);
                pointsView3.setContentDescription(contDesc);

                // Swaps the loading and empty views for the leaderboard. If the view is gone this
                // is skipped, but the list fields below are still used.
                if (getView() != null) {
                    getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
                }

                // A fresh layout manager is attached for each result, and the scroll listener
                // below captures this same instance, so the two must be created together.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);

                // The listener of an earlier page goes, so that one listener reads the scrolling.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Only a user drag arms the load-more. Scrolls made by code, such as
                        // scrollToPosition below, leave the flag unchanged.
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            pendingLoadMore = true;
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // A positive dy limits the check to scrolling toward the end of the list.
                        if (dy > 0) {
                            // Example: first visible 10, 8 rows on screen and 18 in the adapter
                            // give 10 + 8 >= 18, so the end is reached and a load-more starts.
                            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                            totalItemCount = layoutManager.getItemCount();
                            visibleItemCount = layoutManager.getChildCount();
                            // load the next page once the user has dragged to the end of the list
                            if (pendingLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                                pendingLoadMore = false;
                                loadLeaderboard(true);
                            }
                        }
                    }
                });

                // The adapter is created once for each list view (the kept fragment gets a new one
                // with a new view) and reads the fragment's records directly, so later pages only
                // need notifyDataSetChanged.
                if (recyclerView.getAdapter() == null) {
                    // The adapter gets the text color read when this view was created.
                    adapter = new LeaderboardAdapter(this, textColor);
                    DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                    recyclerView.addItemDecoration(divider);

                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // A negative offset comes only from the task onCreate starts with currentOffset
                // -1, so this runs only for that first result.
                if (offset < 0) {
                    // on the first load, scroll to the current user's row
                    for (int i = 3; i < size; i++) {
                        JsonRecord record = records.get(i);
                        // currentUserId is read in onCreate after the first task starts, but it is
                        // set before this runs, because the task delivers its result on the main
                        // thread only after onCreate has returned.
                        if (!StringUtils.isEmpty(currentUserId)) {
                            if (record.data.get("RegistrantId").equals(currentUserId)) {
                                userRowIndex = i - 2;
                                break;
                            }
                        }
                    }
                    // Example: the user at records index 10 gives userRowIndex 8, which passes the
                    // test, and scrolling to 6 brings record 9, the row just above the user's,
                    // into view. A user at index 6 gives 4, and the list stays at the top.
                    if (userRowIndex > 0 && 4 < userRowIndex)
                        layoutManager.scrollToPosition(userRowIndex - 2);
                }
                // A refresh whose offset is above 3 lays rows out from the end of the list.
                // Example: a refresh computed from Position 60 loads from offset 35 and stacks
                // from the end; one clamped to 0 does not.
                if (!loadMore) {
                    if (3 < offset)
                        layoutManager.setStackFromEnd(true);
                }


                break;
        }

        // One to three records leave no list rows, so the empty state with its instruction text
        // replaces the list.
        if (size <= 3)
            showEmptyState();
    }

    /**
     * Opens the tapped person's detail screen and passes their RegistrantId as the "id" extra. It
     * proceeds when the user is logged in or when the session's login mode is anything other than
     * "loginenabled"; otherwise the tap is only logged.
     */
    private void openDetails(JsonRecord record) {
        if (UserSession.isLoggedIn(getContext()) || !UserSession.getLoginMode(getContext()).equals("loginenabled")) {
            Intent intent = new Intent();
            intent.putExtra("id", record.data.get("RegistrantId"));

            ActivityLauncher.launchDetail(getActivity(), intent,
                    ActivityLauncher.SCREEN_ATTENDEE_DETAIL, ThemeUtils.getText("attendee_title_detail"));
        } else
            AppLog.Logger.debug("TC: Leaderboard", "No permission for details");
    }

    /**
     * Shows the empty view with the themed instruction text and hides the list and loading views;
     * it does nothing when the view is gone.
     */
    private void showEmptyState() {
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.tv_message)).setText(ThemeUtils.getText("leaderboard_label_instruction_text"));
        }
    }

    /**
     * Opened from menu item 77, with the themed info text as its title.
     */
    private void openInfoScreen() {
        Intent intent = new Intent();
        ActivityLauncher.launch(getActivity(), intent,
                ActivityLauncher.INFO, ThemeUtils.getText("aroundme_label_info"), ActivityLauncher.LaunchMode.Activity, true);
    }

    /**
     * Derives the next offset from the Position field of a kept record and starts a load with it.
     * With no records the offset is 0. With one record that record is used, and with two or three
     * the last one. With four or more, load-more uses the last record and a refresh uses index 3,
     * the first list row. Example: a load-more with last Position 120 gives 120; a refresh with
     * Position 60 at index 3 gives 35, and Position 10 gives 0 after the clamp.
     */
    private synchronized void computeOffset(boolean loadMore) {
        int offset = 0;

        if (records != null && !records.isEmpty()) {
            JsonRecord lastRecord;
            int size = records.size();

            if (1 == size) {
                lastRecord = records.get(0);
            } else if (3 >= size) {
                lastRecord = records.get(size - 1);
            } else
                lastRecord = loadMore ? records.get(size - 1) : records.get(3);

            try {
                // A Position that does not parse, including a missing one, ends the request
                // without loading; for a refresh the spinner is stopped so it does not keep
                // spinning.
                offset = Integer.valueOf(lastRecord.data.get("Position"));
            } catch (NumberFormatException ex) {
                if (!loadMore)
                    swipeRefresh.setRefreshing(false);
                return;
            }

            // a refresh reloads from 25 positions above the reference row
            if (!loadMore) {
                offset -= 25;
                if (offset < 0)
                    offset = 0;
            }
        }

        AppLog.Logger.debug("TC : Leaderboard", "Offsets : " + currentOffset + " : " + offset);

        // Skips only when the same offset is already being loaded. A different offset, or no
        // running task, goes on to startLoad, which cancels any task still referenced.
        if (currentOffset == offset) {
            if (loadTask != null && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
                AppLog.Logger.debug("TC : Leaderboard", "Already loading data so skip");
                return;
            }
        }

        currentOffset = offset;

        startLoad(currentOffset, loadMore);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Screen tracking is reported each time a host activity is created for this fragment,
        // which for a retained fragment includes after rotations.
        super.onActivityCreated(savedInstanceState);

        ScreenTracker.track(this, ScreenTracker.create("104", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps records, currentOffset and loadTask across configuration
        // changes. onCreate is not called again then, so the first load below runs once per
        // instance, while onCreateView rebinds the view fields.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        startLoad(currentOffset, false);

        currentUserId = UserSession.getRegistrantId(getContext());

        // The launcher id is logged only when arguments exist, and as null when that key is
        // absent.
        if (getArguments() != null)
            EventTracker.instance.log("launcher", getArguments().getString("launcherid", null),
                    "leaderboardv2");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 77 must match the check in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 77, Menu.NONE, ThemeUtils.getText("aroundme_label_info"));
        // The info icon is tinted with the theme's navigation color.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(ButtonUtils.getTintedDrawable(getActivity(), R.drawable.ic_info, ThemeUtils.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = view.findViewById(R.id.rv_leader);
        // Read here, before any data arrives, so populateRecords can hand it to the adapter.
        textColor = ThemeUtils.getColor("textcolor");

        view.findViewById(R.id.rl_top_leader).setBackgroundColor(ThemeUtils.getColor("navbarColor"));

        // The first-place ring gets a 4dp white stroke and the other two get 2dp; a stroke is
        // applied only when the ring's background is a GradientDrawable.
        int stroke1 = DisplayUtils.dpToPx(4.0f, getContext());
        int stroke2 = DisplayUtils.dpToPx(2.0f, getContext());

        // Setup ring for first profile (rank 1)
        profileRing1 = view.findViewById(R.id.view_profile_pic1);
        Drawable drawable1 = profileRing1.getBackground();
        if (drawable1 instanceof GradientDrawable) {
            ((GradientDrawable) drawable1).setStroke(stroke1, Color.WHITE);
        }

        // Setup ring for second profile (rank 2)
        profileRing2 = view.findViewById(R.id.view_profile_pic2);
        Drawable drawable2 = profileRing2.getBackground();
        if (drawable2 instanceof GradientDrawable) {
            ((GradientDrawable) drawable2).setStroke(stroke2, Color.WHITE);
        }

        // Setup ring for third profile (rank 3)
        profileRing3 = view.findViewById(R.id.view_profile_pic3);
        Drawable drawable3 = profileRing3.getBackground();
        if (drawable3 instanceof GradientDrawable) {
            ((GradientDrawable) drawable3).setStroke(stroke2, Color.WHITE);
        }

        // First Profile picture (rank 1)
        profilePhoto1 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture1);

        //Second Profile picture (rank 2)
        profilePhoto2 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture2);

        //Third Profile picture (rank 3)
        profilePhoto3 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture3);

        //Bind click events for the profile pictures
        profilePhoto1.setOnClickListener(this);
        // A tap on a slot does nothing until populateRecords has tagged it with a record, since
        // onClick ignores views without a JsonRecord tag.
        profilePhoto2.setOnClickListener(this);
        profilePhoto3.setOnClickListener(this);

        //Names and points for ranks 1 to 3
        nameView1 = (TextView) view.findViewById(R.id.tv_name1);
        nameView2 = (TextView) view.findViewById(R.id.tv_name2);
        nameView3 = (TextView) view.findViewById(R.id.tv_name3);

        pointsView1 = (TextView) view.findViewById(R.id.tv_point1);
        pointsView2 = (TextView) view.findViewById(R.id.tv_point2);
        pointsView3 = (TextView) view.findViewById(R.id.tv_point3);

        // Placeholder points, shown until a result fills the slots, and kept by any slot that a
        // short result does not reach.
        pointsView1.setText("0 " + ThemeUtils.getTextOrDefault("general_label_points_short", "pt"));
        pointsView2.setText("0 " + ThemeUtils.getTextOrDefault("general_label_points_short", "pt"));
        pointsView3.setText("0 " + ThemeUtils.getTextOrDefault("general_label_points_short", "pt"));

        //Initials
        profileInitial1 = (TextView) view.findViewById(R.id.tv_profile_initial1);
        profileInitial2 = (TextView) view.findViewById(R.id.tv_profile_initial2);
        profileInitial3 = (TextView) view.findViewById(R.id.tv_profile_initial3);
        profileInitial1.setOnClickListener(this);
        profileInitial2.setOnClickListener(this);
        profileInitial3.setOnClickListener(this);

        // progressBar is the load-more indicator; swipeRefresh reports pulls to onRefresh.
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        ButtonUtils.applyFonts((ViewGroup) view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running task when the fragment is destroyed; for this retained fragment a
        // configuration change does not reach here.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 77 is the id given to the info item in onCreateOptionsMenu.
        if (item.getItemId() == 77)
            openInfoScreen();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Views without a record tag, such as podium slots before the first result, are ignored.
        if (view.getTag() instanceof JsonRecord)
            openDetails((JsonRecord) view.getTag());
    }

    @Override
    public void onRefresh() {
        // Goes through loadLeaderboard, which drops the pull and stops the spinner while a task is
        // running.
        loadLeaderboard(false);
    }

    /**
     * Holds the views of one list row, looked up once when the row is inflated.
     */
    private static class RowViewHolder extends RecyclerView.ViewHolder {
        private TextView rankText;
        private TextView pointsText;
        private TextView nameText;
        private RoundedImageView photoView;
        private TextView initialText;

        private RowViewHolder(View view, int textColor) {
            super(view);
            rankText = (TextView) view.findViewById(R.id.tv_rank);
            pointsText = (TextView) view.findViewById(R.id.tv_points);
            nameText = (TextView) view.findViewById(R.id.tv_name);
            initialText = (TextView) view.findViewById(R.id.tv_profile_initial);
            photoView = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
            photoView.setIconType(1);

            ButtonUtils.applyFonts((ViewGroup) view);
            // Text colors are set after applyFonts, so they are the last values written to these
            // views.
            rankText.setTextColor(textColor);
            pointsText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            initialText.setTextColor(textColor);
        }

    }

    /**
     * Shows records from index 3 onward. It reads the fragment's current list through a weak
     * reference on each call, so replacing records only needs notifyDataSetChanged. If the
     * fragment has been collected, it reports no items and binds nothing.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<RowViewHolder> {
        private int rowTextColor;
        private WeakReference<LeaderboardFragment> fragmentRef;

        private LeaderboardAdapter(LeaderboardFragment fragment, int rowTextColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.rowTextColor = rowTextColor;
        }

        @Override
        public void onBindViewHolder(RowViewHolder holder, int position) {
            if (null == this.fragmentRef.get())
                return;

            JsonRecord record = fragmentRef.get().records.get(position + 3);// 3 top rank remove from list and data already shown
            // The rank shown is the record's Position field, unlike the podium, where the rank is
            // the slot number.
            holder.rankText.setText(record.data.get("Position"));
            holder.pointsText.setText(record.data.get("Points"));

            String fName = record.data.get("FirstName");
            String lName = record.data.get("Name");
            StringBuilder nameBuilder = new StringBuilder();

            if (!StringUtils.isEmpty(fName))
                nameBuilder.append(fName).append(" ");
            if (!StringUtils.isEmpty(lName))
                nameBuilder.append(lName);

            holder.nameText.setText(nameBuilder.toString());
            String url = record.data.get("ImageUrl");

            // Besides null and empty, the literal text "null" also counts as no image here.
            if (url == null || url.isEmpty() || "null".equals(url)) {
                holder.photoView.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtils.getInitials(fName, lName));
            } else {
                holder.photoView.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                ImageLoader.load(holder.photoView, record.data.get("ImageUrl"));
            }

            // Each branch sets a background because rows are recycled; otherwise a row that last
            // showed the current user would keep its highlight.
            if (!StringUtils.isEmpty(fragmentRef.get().currentUserId)) {
                if (record.data.get("RegistrantId").equals(fragmentRef.get().currentUserId))
                    holder.itemView.setBackgroundColor(ThemeUtils.getColor("premiumCellBgColor"));
                else holder.itemView.setBackgroundColor(Color.WHITE);
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // Taps go to the fragment's onClick, which reads the record from this tag.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(record);

            String contDesc = String.format(ThemeUtils.getText("leaderboard_label_user_info_android"),
                    nameBuilder.toString(), record.data.get("Position"), record.data.get("Points"));

            holder.itemView.setContentDescription(contDesc);
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new RowViewHolder(view, rowTextColor);
        }

        @Override
        public int getItemCount() {
            // Three fewer than the records, since indices 0 to 2 sit on the podium. Example: 28
            // records give 25 rows.
            return fragmentRef.get() != null && fragmentRef.get().records != null ? fragmentRef.get().records.size() -3 : 0;
        }
    }

    // Load task
    private static class LoadLeaderboardTask extends AsyncTask<Integer, Void, List<JsonRecord>> {
        /**
         * Fetches one page for an offset. It holds the fragment weakly and ignores the execute
         * params, using the offset and mode given at construction.
         */
        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean loadMore;
        private int offset;

        private LoadLeaderboardTask(final LeaderboardFragment fragment,
                                    boolean loadMore, final int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.loadMore = loadMore;
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Load-more shows the footer progress bar; a refresh or the first load hides it.
            if (fragmentRef.get() != null && fragmentRef.get().progressBar != null) {
                if (loadMore)
                    fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
                else fragmentRef.get().progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected List<JsonRecord> doInBackground(Integer... params) {
            // The fragment is used here only to reach the application context handed to the
            // service call.
            return new LeaderboardService().load(fragmentRef.get().getContext().getApplicationContext(), offset);
        }

        @Override
        protected void onPostExecute(List<JsonRecord> records) {
            super.onPostExecute(records);

            if (fragmentRef.get() == null)
                return;

            // The result is applied before the indicators are stopped, and only while the fragment
            // still exists.
            fragmentRef.get().populateRecords(records, loadMore, offset);

            if (loadMore) {
                if (fragmentRef.get().progressBar != null) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                }
            } else {
                if (fragmentRef.get().progressBar != null) {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        /**
         * AsyncTask hands a cancelled task the value doInBackground returned, which may be null,
         * and this still applies it. A task replaced by startLoad can therefore write its page
         * once its background call ends, while a null result keeps any records already shown.
         */
        @Override
        protected void onCancelled(List<JsonRecord> records) {
            super.onCancelled(records);
            if (fragmentRef.get() == null)
                return;

            fragmentRef.get().populateRecords(records, loadMore, offset);
            if (fragmentRef.get().progressBar != null) {
                if (loadMore) {
                    fragmentRef.get().progressBar.setVisibility(View.GONE);
                } else {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }
    }
}
