/*
 * Shows one activity-feed post with its comments, likes, share, report and source links. onCreate
 * reads the post id from the arguments and starts a CommentsLoadTask, which reads the feed
 * settings, publishes the post for bindPost and then returns a page of comments for addComments,
 * which feeds a RecyclerView through CommentAdapter. A downward scroll after a drag asks for the
 * next page at an offset equal to the held comment count, and pull-to-refresh reloads the post and
 * comments from offset 0. Likes are toggled on a background thread and shown again by bindLikes,
 * and new comments come back through onActivityResult. The fragment is retained, so the post, the
 * comments and the settings flags outlive a view re-creation and are bound again in onViewCreated,
 * while onBackPressed hands changed counts back to the caller.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app1105300000937.R;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.AppPreferences;
import com.melvovio.app.utils.ButtonUtils;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.DomainUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app.utils.Network;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.ShareHelper;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;

import database.SpeakerDatabase;
import report.ReportViewModel;
import session.UserSession;
import theme.ThemeUtils;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.melvovio.app.utils.StringUtils.getInitials;
import static com.melvovio.app.utils.StringUtils.isEmpty;
import static com.melvovio.app.utils.StringUtils.sanitize;

public class PostDetailFragment extends BaseFragment implements View.OnClickListener
        , SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag for loadComments and onCreate; the load task and its callbacks log under their own
     * literal tag instead.
     */
    private static final String TAG = "TC : ActivityFeedFragment";
    private TextView locationText;
    private TextView likedByText;
    private ImageView likeDetailIcon;
    //Core elements for the post view
    private RoundedImageView profileImage;
    private TextView initialText, nameText;
    private MelvovioTextView postText;
    private ImageView postImage;
    private View postImageTextView;
    private View likeView;
    private ImageView likeIcon;
    private TextView likeCountText;
    private View replyView;
    private ImageView replyIcon;
    private TextView replyCountText;
    private View shareView;
    private ImageView shareIcon;
    private ImageView postTypeIcon;
    private ImageView reportIcon;
    private TextView postTimeText;
    private TextView commentCountText;
    private RecyclerView commentsList;
    /**
     * The one load in flight. loadComments compares its offset to skip a repeated request or
     * cancels it before starting another, and onDestroy cancels it; it is not cleared when a load
     * finishes.
     */
    private CommentsLoadTask commentsTask;
    /**
     * Parses "TimeStampCreated" values as UTC in the pattern "yyyy-MM-dd HH:mm:ss". It is created
     * in onCreate before the first load, and both the adapter rows and bindPost read it.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Scroll figures written only by the list's scroll listener and compared there to detect the
     * end of the list.
     */
    private int totalCount;
    /**
     * Offset given to the latest page request: comments.size() for a next page, and reset to 0 by
     * onRefresh.
     */
    private int loadOffset = 0;
    /**
     * First visible row index and number of attached rows, read from the layout manager on each
     * downward scroll.
     */
    private int firstVisiblePosition, visibleCount;
    /**
     * Armed when the user starts dragging the list and cleared when a next page is requested, so
     * each drag asks for at most one page.
     */
    private boolean loadingMore;

    /**
     * Taken from the "KEY_EXTRA_DATA" argument; when it is empty, onCreate finishes the activity
     * before any load starts.
     */
    private String postId;
    /**
     * The bound post record. It stays null until the first load publishes it, so every click
     * handler that uses it checks for null first.
     */
    private JsonRecord post;
    /**
     * Theme "textcolor", read in onCreateView before any comments arrive and handed to the adapter
     * and its view holders.
     */
    private int textColor;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list that CommentAdapter reads by position. addComments fills it, and onDestroy sets
     * it to null so getItemCount reports 0.
     */
    private List<JsonRecord> comments;
    private CommentAdapter commentAdapter;

    //Settings
    private boolean shareEnabled;

    /**
     * Written on the load task's background thread from the feed settings before the post is
     * published. They are read by bindPost and bindLikes, so the rows they hide are already
     * decided when the post is bound.
     */
    private boolean likesDisabled, commentsDisabled;

    private HashMap<String, String> mentions;
    /**
     * Activity-scoped holder for the item being reported; each report click stores the post or
     * comment in it and reads it back for the dialog.
     */
    private ReportViewModel viewModel;
    //Result data
    private String likeCount, commentCount, likedByUser;

    /**
     * At most one share runs: doSharePost cancels the previous task before starting a new one.
     */
    private ShareHelper.ShareTask shareTask;

    /**
     * Post waiting for the share permission; onRequestPermissionsResult shares it on grant and
     * clears it either way.
     */
    private JsonRecord pendingPost;

    /** Tells the user whether the report was sent. */
    private final ReportDialog.ReportListener reportListener = new ReportDialog.ReportListener() {
        // Called once the report dialog finishes, with sent telling whether the report went out.
        @Override
        public void onReportSent(boolean sent) {
            // No toast once the fragment is detached, since there is then no context to show it
            // in.
            if (getContext() == null) return;
            Toast.makeText(getContext(), ThemeUtils.getText(sent ? "activityfeed_message_report_sent"
                    : "general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reads rows straight from the fragment's comments list, so it holds no copy, and the fragment
     * must call notifyDataSetChanged after changing that list. Each row shows the avatar or
     * initials, the name, the linked text, a relative time and a report button.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        /**
         * Weak, so the adapter held by the RecyclerView does not keep a destroyed fragment alive;
         * each use checks for null first.
         */
        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        private CommentAdapter(PostDetailFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<PostDetailFragment>(fragment);
            this.textColor = textColor;

        }

        @Override
        public void onBindViewHolder(@NonNull final CommentViewHolder commentViewHolder, int position) {
            if (fragmentRef.get() == null) return;
            // The position indexes the same list that getItemCount measured.
            final JsonRecord comment = fragmentRef.get().comments.get(position);
            // "FirstName" and "name" act as the first and last name, and "imageurl" as the avatar
            // address.
            String firstName = comment.data.get("FirstName");
            String lastName = comment.data.get("name");
            String profileUrl = comment.data.get("imageurl");

            boolean hasProfileUrl = !isEmpty(profileUrl);
            // Without an avatar URL, the initials from the two name parts take the picture's
            // place.
            if (!hasProfileUrl) {
                //Show initial
                commentViewHolder.commentProfileImage.setVisibility(View.GONE);
                commentViewHolder.commentInitialText.setVisibility(View.VISIBLE);
                commentViewHolder.commentInitialText.setText(getInitials(firstName, lastName));
            } else {
                commentViewHolder.commentProfileImage.setVisibility(View.VISIBLE);
                commentViewHolder.commentInitialText.setVisibility(View.GONE);

                if (fragmentRef.get() != null)
                    ImageLoader.loadWithPlaceholder(commentViewHolder.commentProfileImage, profileUrl, R.drawable.icon_exhibitors);
            }

            // Builds "First Last"; a first name alone keeps a trailing space, so "Ann" with an
            // empty last name gives "Ann ".
            StringBuilder nameBuilder = new StringBuilder();
            if (!isEmpty(firstName)) {
                nameBuilder.append(firstName);
                nameBuilder.append(" ");
            }
            if (!isEmpty(lastName))
                nameBuilder.append(lastName);

            String userName = nameBuilder.toString();
            // "UserName" is used only when both name parts are empty. The builder is then empty,
            // so the user name becomes the whole label.
            if (isEmpty(userName)) {
                String username = comment.get("UserName", "");
                if (!isEmpty(username))
                    nameBuilder.append(username);
            }
            commentViewHolder.commentNameText.setText(nameBuilder);
            String text = comment.data.get("PostText");

            if (isEmpty(text)) {
                commentViewHolder.commentText.setVisibility(View.GONE);
            } else {
                commentViewHolder.commentText.setVisibility(View.VISIBLE);
                // The sanitized string is both shown and handed to addLinks, so the link spans
                // line up with the displayed text.
                String saniText = sanitize(text);
                commentViewHolder.commentText.setText(saniText);
                ButtonUtils.addLinks(commentViewHolder.commentText, saniText);
            }

            // The raw timestamp is shown first. It is replaced by relative time when parsing
            // succeeds, hidden when parsing fails, and left as raw text when the fragment is gone.
            String commentTime = comment.data.get("TimeStampCreated");
            if (isEmpty(commentTime)) {
                commentViewHolder.timeText.setVisibility(View.GONE);
            } else {
                commentViewHolder.timeText.setVisibility(View.VISIBLE);
                commentViewHolder.timeText.setText(commentTime);
                if (fragmentRef.get() != null) {
                    try {
                        // Parsed with the fragment's UTC format, and the resulting millisecond
                        // time is turned into a relative label by formatTimeAgo.
                        Date d = fragmentRef.get().dateFormat.parse(commentTime);
                        String t = KeyboardUtils.formatTimeAgo(d.getTime());
                        commentViewHolder.timeText.setVisibility(View.VISIBLE);
                        commentViewHolder.timeText.setText(t);
                    } catch (ParseException e) {
                        commentViewHolder.timeText.setVisibility(View.GONE);
                    }
                }
            }

            // Reporting a comment stores that comment in the shared view model and opens
            // ReportDialog with the stored item. The fragment's reportListener then toasts the
            // outcome.
            commentViewHolder.commentReportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragmentRef.get().viewModel.setReportedItem(comment);
                    new ReportDialog(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getReportedItem(), fragmentRef.get().reportListener).showDialog();
                }
            });

        }

        @NonNull
        @Override
        public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Inflated against the parent for layout parameters but not attached, because
            // RecyclerView attaches rows itself.
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_post_comment_item, viewGroup, false);
            return new CommentViewHolder(v, textColor);
        }

        @Override
        public int getItemCount() {
            // Reports no rows before the first page arrives and after onDestroy drops the list.
            if (fragmentRef.get() == null || fragmentRef.get().comments == null)
                return 0;
            return fragmentRef.get().comments.size();
        }
    }

    /**
     * Looks up a comment row's views once per inflated row, applies the app fonts, then the theme
     * text colour, with links shown in blue.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        private ImageView commentReportIcon;
        private RoundedImageView commentProfileImage;
        private TextView timeText, commentInitialText, commentNameText, commentText;

        public CommentViewHolder(@NonNull View v, int textColor) {
            super(v);

            timeText = v.findViewById(R.id.tv_comment_time);
            commentProfileImage = v.findViewById(R.id.iv_comment_user_profile_picture);
            commentInitialText = v.findViewById(R.id.tv_comment_user_initial);
            commentNameText = v.findViewById(R.id.tv_comment_user_name);
            commentText = v.findViewById(R.id.tv_comment);
            commentReportIcon = v.findViewById(R.id.image_view_show_report_dialog_comments);

            // Fonts are applied to the whole row before the colours are set on the individual text
            // views.
            ButtonUtils.applyFonts((ViewGroup) v);
            timeText.setTextColor(textColor);
            commentInitialText.setTextColor(textColor);
            commentNameText.setTextColor(textColor);
            commentText.setTextColor(textColor);
            commentText.setLinkTextColor(Color.BLUE);
        }
    }

    /**
     * The parameter is the post id, the progress value is the post record and the result is one
     * page of comments. includePost is true on the first load and on refresh, and false for next
     * pages.
     */
    private static class CommentsLoadTask extends AsyncTask<String, JsonRecord, List<JsonRecord>> {

        private WeakReference<PostDetailFragment> fragmentRef;
        private boolean includePost;
        private int offset;

        /**
         * The offset is sent as the page start, and getOffset lets loadComments recognise a
         * repeated request for the same page.
         */
        private CommentsLoadTask(PostDetailFragment fragment, boolean includePost, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.includePost = includePost;
            this.offset = offset;
        }

        @Override
        protected List<JsonRecord> doInBackground(String... postId) {
            // Returns nothing when the fragment is already gone; a null result is ignored by
            // addComments.
            if (fragmentRef.get() == null) return null;
            // Settings are looked up by the current event id. A "disable_likes" or
            // "disable_comments" value of "1" turns that feature off, and a missing value counts
            // as "0".
            JsonRecord settings = SpeakerDatabase.findFirst("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());
            String disableLikes = settings.get("disable_likes", "0");
            fragmentRef.get().likesDisabled = "1".equals(disableLikes);

            String disableComments = settings.get("disable_comments", "0");
            fragmentRef.get().commentsDisabled = "1".equals(disableComments);

            // The post is fetched and published before the comments, so bindPost runs on the main
            // thread ahead of the comment list.
            if (includePost) {
                JsonRecord post = new PostDataProvider().getPost(fragmentRef.get()
                        .getContext()
                        .getApplicationContext(), postId[0]);
                publishProgress(post);
            }

            // A task cancelled while fetching the post skips the comments fetch. Its null result
            // reaches onCancelled, which addComments ignores.
            if (isCancelled()) return null;

            PostDataProvider dataProvider = new PostDataProvider();
            // The offset is sent as text, so offset 20 asks for the page starting at "20".
            List<JsonRecord> comments = dataProvider.getComments(fragmentRef.get()
                    .getContext()
                    .getApplicationContext(), postId[0], String.valueOf(offset));
            return comments;
        }

        /**
         * Read by loadComments to skip a non-forced request for the offset this task already
         * covers.
         */
        public int getOffset() {
            return offset;
        }

        /**
         * Runs on the main thread. A null post or a vanished fragment only logs, so the loading
         * indicator stays in place of the content.
         */
        protected void onProgressUpdate(JsonRecord... viewData) {
            super.onProgressUpdate(viewData);
            if (fragmentRef.get() == null || viewData[0] == null) {
                AppLog.Logger.log("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
            } else {
                fragmentRef.get().bindPost(viewData[0]);
            }

        }

        /**
         * Every finished load passes fromLoader true, so the received page replaces the held
         * comment list. A null or empty page leaves the list as it was.
         */
        protected void onPostExecute(List<JsonRecord> data) {
            super.onPostExecute(data);
            if (fragmentRef.get() == null) {
                AppLog.Logger.log("TC: ActivityFeedFragment", "Comments UI not available");
            } else {
                fragmentRef.get().addComments(data, true);
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(true). It gets whatever doInBackground
         * returned: null when it stopped at the cancel check, or a page if the fetch had already
         * completed.
         */
        protected void onCancelled(List<JsonRecord> data) {
            super.onCancelled(data);
            if (fragmentRef.get() == null) {
                AppLog.Logger.log("TC: ActivityFeedFragment", "Comments UI not available");
            } else {
                fragmentRef.get().addComments(data, true);
            }
        }

    }

    /**
     * Records the screen view with the post id once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScreenTracker.track(this,
                ScreenTracker.create("103", "detail", this.postId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 0 with RESULT_OK and type KEY_COMMENT_SUCCESS adds a comment.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data == null) return;
            // The comment screen reports back with "type" and the comment's raw data in
            // "KEY_EXTRA_DATA", which addNewComment parses.
            String type = data.getStringExtra("type");
            String commentData = data.getStringExtra("KEY_EXTRA_DATA");
            if (!isEmpty(type) && !isEmpty(commentData) && "KEY_COMMENT_SUCCESS".equals(type)) {
                addNewComment(commentData);
            }
        }
    }

    /**
     * The next page starts after the comments already held; with 20 held, offset 20 is requested.
     * Nothing is requested before the first page exists.
     */
    private void loadNextComments() {
        if (comments == null) return;
        loadOffset = comments.size();
        loadComments(false, false, loadOffset);
    }

    private boolean isLoggedIn() {
        return UserSession.isLoggedIn(getContext());
    }

    /**
     * A non-forced request for the same offset as the current task is dropped. Any other request
     * cancels the old task and starts a new one. For example, two end-of-list scrolls at offset 20
     * start only one load, while onCreate and onRefresh force a load.
     */
    private void loadComments(boolean force, boolean includePost, int offset) {
        if (commentsTask != null)
            if (!force && offset == commentsTask.getOffset()) {
                AppLog.Logger.log(TAG, "Skipping ");
                return;
            } else {
                commentsTask.cancel(true);
                commentsTask = null;
            }
        commentsTask = new CommentsLoadTask(this, includePost, offset);
        // The post id is the single parameter, read in doInBackground as postId[0].
        commentsTask.execute(postId);
    }

    /**
     * Adds one to the post's "ReplyCount" and its label, appends the parsed comment and keeps the
     * new count for onBackPressed. An empty count returns at once. A non-numeric count throws
     * before anything changes, and that exception is swallowed; for example, "4" becomes "5".
     */
    private void addNewComment(String commentData) {
        if (post == null) return;
        String replyCount = post.data.get("ReplyCount");
        if (isEmpty(replyCount)) return;

        try {
            int rCount = Integer.parseInt(replyCount);
            rCount = rCount + 1;
            post.data.put("ReplyCount", String.valueOf(rCount));
            replyCountText.setText(String.valueOf(rCount));
            // Same faded reply icon as bindPost sets.
            replyIcon.setAlpha(0.2f);

            PostDataProvider dataProvider = new PostDataProvider();
            final JsonRecord comment = dataProvider.parseComment(commentData);

            List<JsonRecord> comments = new ArrayList<>();
            comments.add(comment);
            // false appends the new comment after the held ones instead of replacing the list.
            addComments(comments, false);

            // Kept so onBackPressed can report the updated comment count to the caller.
            commentCount = post.data.get("ReplyCount");

        } catch (NumberFormatException e) {

        }

    }

    /**
     * Null or empty input returns before any view is touched, so an empty page leaves the list and
     * the count label as they were. fromLoader set to true replaces the held list; false appends
     * to it. The layout manager, adapter and scroll listener are created once for each view, on the
     * first non-empty list; later calls only notify the adapter.
     */
    private void addComments(List<JsonRecord> comments, boolean fromLoader) {
        if (comments == null || comments.isEmpty()) return;
        // The comment heading appears only once at least one comment exists.
        commentCountText.setVisibility(View.VISIBLE);
        if (this.comments == null)
            this.comments = new ArrayList<>();
        if (fromLoader) this.comments.clear();
        this.comments.addAll(comments);
        //Setup the list
        if (commentAdapter == null) {

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            commentsList.setLayoutManager(layoutManager);
            commentsList.setNestedScrollingEnabled(false);

            commentAdapter = new CommentAdapter(this, textColor);
            commentsList.setAdapter(commentAdapter);
            // Paging trigger: a drag arms loadingMore, and a downward scroll that reaches the last
            // row then requests one next page.
            commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Only a user drag arms loading, so scrolls that start without a drag do not
                    // page on their own.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        loadingMore = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only scrolling toward the end counts; upward scrolls never load.
                    if (dy > 0) {
                        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        totalCount = layoutManager.getItemCount();
                        visibleCount = layoutManager.getChildCount();

                        // Load the next page once the end of the list is reached after a drag
                        if (loadingMore) {
                            // The end is reached when the first visible index plus the visible row
                            // count covers the total; for example, 15 + 5 >= 20 loads the next
                            // page.
                            if ((firstVisiblePosition + visibleCount) >= totalCount) {
                                // Cleared before the load so the remaining scroll events of the
                                // same drag do not ask again.
                                loadingMore = false;
                                loadNextComments();
                            }
                        }
                    }
                }
            });

        } else {
            // Layout manager, adapter and listener stay; only the rows are redrawn from the
            // changed list.
            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing for a null post or when getView() returns null. Otherwise it swaps the progress view
     * for the content and keeps the post for the click handlers.
     */
    private void bindPost(JsonRecord post) {
        if (post == null || getView() == null) return;

        // Content is shown and the progress view hidden before any field is bound.
        View contentView = getView().findViewById(R.id.view_data);
        contentView.setVisibility(View.VISIBLE);

        View pbView = getView().findViewById(R.id.pb_loading);
        pbView.setVisibility(View.GONE);

        // Kept for the click handlers, addNewComment and the rebind in onViewCreated.
        this.post = post;

        String firstName = post.data.get("FirstName");
        String lastName = post.data.get("name");

        // "Mentions" is a JSON array of people; each becomes a pattern "@First_Last" with spaces
        // turned into underscores. For example, FirstName "Ann" and name "De Vries" give
        // "@Ann_De_Vries", and a name alone gives "@De_Vries".
        String mentionsJson = post.data.get("Mentions");
        if (!isEmpty(mentionsJson)) {
            try {
                JSONArray mentionsArray = new JSONArray(mentionsJson);
                int mCount = mentionsArray.length();
                if (mCount > 0) {
                    // The map is replaced only for a non-empty array; otherwise an earlier map
                    // stays.
                    mentions = new HashMap<String, String>(mCount);
                    ArrayList<String> pattern = new ArrayList<String>(mCount);
                    for (int i = 0; i < mCount; i++) {
                        JSONObject m = mentionsArray.getJSONObject(i);
                        StringBuilder nameBuilder = new StringBuilder();

                        String firstN = m.optString("FirstName");
                        if (!isEmpty(firstN)) {
                            nameBuilder.append("@");
                            nameBuilder.append(firstN);
                        }
                        String lastN = m.optString("name");
                        if (!isEmpty(lastN)) {
                            if (isEmpty(nameBuilder.toString()))
                                nameBuilder.append("@");
                            else nameBuilder.append("_");
                            nameBuilder.append(lastN);
                        }
                        String name = nameBuilder.toString();
                        name = name.replaceAll(" ", "_");
                        pattern.add(name);
                        // Two mentions with the same pattern keep the later id.
                        mentions.put(name, m.optString("id"));
                    }
                    if (!pattern.isEmpty()) {
                        // Mode 5 makes the text view match these patterns, and onPatternClick
                        // routes mode 5 taps to openSourceMention.
                        postText.setModeType(5);
                        postText.setCustomPattern(pattern);
                    }
                }

            } catch (JSONException e) {
            }
        }

        String profileUrl = post.data.get("imageurl");
        boolean hasProfileUrl = !isEmpty(profileUrl);
        if (!hasProfileUrl) {
            //Show initial
            profileImage.setVisibility(View.GONE);
            initialText.setVisibility(View.VISIBLE);
            initialText.setText(getInitials(firstName, lastName));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialText.setVisibility(View.GONE);

            ImageLoader.loadWithPlaceholder(profileImage, profileUrl, R.drawable.icon_exhibitors);
        }

        // Profile picture and name both carry the post and open the author's profile through
        // onClick.
        final View profileView = getView().findViewById(R.id.ll_profile_picture);
        profileView.setOnClickListener(this);
        profileView.setTag(post);

        StringBuilder nameBuilder = new StringBuilder();
        if (!isEmpty(firstName)) {
            nameBuilder.append(firstName);
            nameBuilder.append(" ");
        }
        if (!isEmpty(lastName))
            nameBuilder.append(lastName);

        String userName = nameBuilder.toString();
        if (isEmpty(userName)) {
            String username = post.get("UserName", "");
            if (!isEmpty(username))
                nameBuilder.append(username);
        }
        nameText.setText(nameBuilder);
        nameText.setOnClickListener(this);
        nameText.setTag(post);

        // Line breaks and other markup are handled by sanitize; only the encoded apostrophe is
        // restored afterwards.
        String text = post.data.get("PostText");
        if (isEmpty(text)) {
            postText.setVisibility(View.GONE);
        } else {
            postText.setVisibility(View.VISIBLE);
            String saniText = sanitize(text);
            // Apostrophes still encoded as "&#39;" after sanitize are turned back into plain
            // apostrophes.
            if (saniText.contains("&#39;")) {
                saniText = saniText.replace("&#39;", "'");
            }
            postText.setText(saniText);
        }

        // An image is shown only when "Type" is "picture", taken from "PostImage".
        String image = "";
        String type = post.data.get("Type");
        if (!isEmpty(type) && "picture"
                .equals(type)) {
            image = post.data.get("PostImage");
        }

        if (isEmpty(image)) {
            postImage.setVisibility(View.GONE);
        } else {
            // Square target size is the screen width less 40dp of padding; on a 1080 px screen
            // where 40dp is 120 px, pW is 960.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int minPadding = DisplayUtils.dpToPx(40);
            int pW = dm.widthPixels - minPadding;
            postImage.setVisibility(View.VISIBLE);
            String width = post.data.get("width");
            String height = post.data.get("height");

            if (isEmpty(width) || isEmpty(height)) {
                ImageLoader.load(postImage, image);
            } else {
                int w = 0;
                int h = 0;

                // If either dimension fails to parse, both end up 0, because h is assigned after w
                // and w is reset; the image then loads unresized.
                try {
                    w = Integer.parseInt(width);
                    h = Integer.parseInt(height);

                } catch (NumberFormatException e) {
                    w = 0;
                }

                // Landscape images load as they are. Portrait and square ones load resized to pW
                // by pW, so 600 by 800 with pW 960 is asked for at 960 by 960.
                if (h == 0 && w == 0) {
                    ImageLoader.load(postImage, image);
                } else if (w > h) {
                    ImageLoader.load(postImage, image);
                } else {
                    ImageLoader.loadResized(postImage, image, pW, pW);
                }
            }
            postImage.setTag(post);
            postImage.setOnClickListener(this);
        }

        // "Location" is URL-decoded as UTF-8, so "Main%20Hall" shows as "Main Hall"; a decoding
        // failure keeps the raw text.
        String location = post.get("Location", "");
        if (isEmpty(location)) {
            locationText.setVisibility(View.GONE);
        } else {
            try {
                location = URLDecoder.decode(location, "UTF-8");
            } catch (Exception e) {
            }
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }

        // Likes bind before replies, so likesDisabled, set by the load task, already applies here.
        bindLikes(post);

        String sourceType = post.getOrDefault("SourceType", "");

        // Replies are hidden when disabled or when "ReplyCount" is empty. Posts whose source is
        // "twitter", "instagram" or "facebook" show the count but have the button disabled and no
        // listener.
        if (commentsDisabled) {
            replyView.setVisibility(View.GONE);
        } else {
            String replyCount = post.data.get("ReplyCount");
            if (isEmpty(replyCount)) {
                replyView.setVisibility(View.GONE);
            } else {
                replyView.setVisibility(View.VISIBLE);
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        replyView.setEnabled(false);
                        replyView.setOnClickListener(null);
                        break;
                    default:
                        replyView.setEnabled(true);
                        replyView.setOnClickListener(this);
                        break;

                }
                replyView.setTag(post);
                replyIcon.setAlpha(0.2f);
                replyCountText.setText(replyCount);
                // The theme text is a format string that receives the reply count for
                // accessibility.
                replyView.setContentDescription(String.format(ThemeUtils.
                                getText("activityfeed_message_users_commented"),
                        replyCount));
                replyIcon.setContentDescription(ThemeUtils.getText("activityfeed_action_comment"));
            }
        }

        // shareEnabled comes from the fragment arguments and also controls the share menu item.
        if (shareEnabled) {
            shareView.setVisibility(View.VISIBLE);
            shareView.setTag(post);
            shareView.setOnClickListener(this);
        } else {
            shareView.setVisibility(View.GONE);
        }

        String timeText = post.data.get("TimeStampCreated");
        // dateFormat is assigned in onCreate before the first load. An unparsable time hides the label.
        if (isEmpty(timeText) || dateFormat == null) {
            postTimeText.setVisibility(View.GONE);
        } else {
            try {
                Date d = dateFormat.parse(timeText);
                String t = KeyboardUtils.formatTimeAgo(d.getTime());
                postTimeText.setVisibility(View.VISIBLE);
                postTimeText.setText(t);
            } catch (ParseException e) {
                postTimeText.setVisibility(View.GONE);
            }
        }

        // The type icon is chosen from "SourceType", tinted with the theme overlay colour. The
        // three social sources also show the open-on-source bar, and an empty or unknown source
        // gets the message icon.
        int overlayColor = ThemeUtils.getColor("actionImageOverlayColor");
        //Post type
        if (isEmpty(sourceType)) {
            postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_message, overlayColor));
        } else {
            switch (sourceType) {
                case "organizer":
                    postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_news, overlayColor));
                    break;
                case "speaker":
                    postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.ic_post_speaker, overlayColor));
                    break;
                case "attendee":
                    postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.ic_post_attendee, overlayColor));
                    break;
                case "facebook":
                    postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_facebook, overlayColor));
                    showSocialBar(sourceType);
                    break;
                case "twitter":
                    postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_twitter, overlayColor));
                    showSocialBar(sourceType);
                    break;
                case "instagram":
                    postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_instagram, overlayColor));
                    showSocialBar(sourceType);
                    break;
                default:
                    postTypeIcon.setImageDrawable(ButtonUtils.getTintedDrawable(getContext(), R.drawable.icon_activity_message, overlayColor));
                    break;
            }
        }

    }

    /**
     * Called from bindPost and again after a like toggle, with the record whose like fields were
     * just updated.
     */
    private void bindLikes(JsonRecord post) {
        String sourceType = post.getOrDefault("SourceType", "");
        if (likesDisabled) {
            likeView.setVisibility(View.GONE);
        } else {
            // The count and liked-by row depend on "LikeCount" being present.
            String likeCountText = post.data.get("LikeCount");
            if (isEmpty(likeCountText)) {
                likeView.setVisibility(View.GONE);
            } else {
                likeView.setVisibility(View.VISIBLE);
                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook":
                        likeView.setEnabled(false);
                        likeView.setOnClickListener(null);
                        break;
                    default:
                        likeView.setEnabled(true);
                        likeView.setOnClickListener(this);
                        break;

                }
                likeView.setTag(post);
                this.likeCountText.setText(likeCountText);
                likeView.setContentDescription(String.format(ThemeUtils.
                                getText("activityfeed_message_users_liked"),
                        likeCountText));
                likeIcon.setContentDescription(ThemeUtils.getText("general_action_like"));
            }

            String likedByUser = post.data.get("Like");
            // After either count branch, the button is set visible again whenever likes are
            // enabled.
            likeView.setVisibility(View.VISIBLE);
            // The icon fades when there is no count or "Like" is "0", and turns full when "Like"
            // is "1"; any other value keeps the current alpha.
            if (isEmpty(likeCountText) || "0".equals(likedByUser)) {
                likeIcon.setAlpha(0.2f);
            } else if ("1".equals(likedByUser)) {
                likeIcon.setAlpha(1f);
            }

            // Without a view, the liked-by row cannot be reached, so the method stops here.
            if (getView() == null) return;

            if (isEmpty(likeCountText)) {

                getView().findViewById(R.id.view_detail)
                        .setVisibility(View.GONE);

                getView().findViewById(R.id.view_detail_separator)
                        .setVisibility(View.GONE);

            } else {
                // The liked-by row names "LastLike" and adds "and N others" with N = LikeCount −
                // 1. "Ann" with "3" reads "Ann and 2 others", and with "1" just "Ann". A
                // non-numeric count counts as 0 and hides the row.
                String likedBy = post.data.get("LastLike");
                int likeCount = 0;
                try {
                    likeCount = Integer.valueOf(likeCountText);
                } catch (NumberFormatException e) {

                }
                if (likeCount <= 0 || isEmpty(likedBy)) {
                    getView().findViewById(R.id.view_detail)
                            .setVisibility(View.GONE);

                    getView().findViewById(R.id.view_detail_separator)
                            .setVisibility(View.GONE);


                } else {

                    //Show details
                    getView().findViewById(R.id.view_detail)
                            .setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.view_detail_separator)
                            .setVisibility(View.VISIBLE);

                    StringBuilder likeBuilder = new StringBuilder();
                    likeBuilder.append(likedBy);
                    likeCount = likeCount - 1;
                    if (likeCount > 0) {
                        likeBuilder.append(" ");
                        likeBuilder.append(ThemeUtils.getText("activityfeed_label_and"));
                        likeBuilder.append(" ");
                        likeBuilder.append(likeCount);
                        likeBuilder.append(" ");
                        likeBuilder.append(ThemeUtils.getText("activityfeed_label_others"));
                    }
                    this.likedByText.setText(likeBuilder.toString());
                    likedByText.setOnClickListener(this);
                }
            }

        }
    }

    /**
     * Opens the liked-by list with type 1 and the post id in "KEY_EXTRA_DATA".
     */
    private void openLikes(String postId) {
        Intent i = new Intent();
        i.putExtra("type", 1);
        i.putExtra("KEY_EXTRA_DATA", postId);
        ActivityLauncher.launch(getActivity(), i, ActivityLauncher.SCREEN_LIKED_BY,
                ThemeUtils.getText("activityfeed_title_likedby"),
                ActivityLauncher.LaunchMode.Activity, true);
    }

    /**
     * Opens the image viewer with the author's names, avatar and picture URL. When both name parts
     * are empty, "UserName" is sent as the first name; the picture URL is added only for "picture"
     * posts.
     */
    private void openPostImage(JsonRecord post) {
        Analytics.instance.trackAction("showpicture", "post", postId);

        String firstName = post.data.get("FirstName");
        String lastName = post.data.get("name");

        if (isEmpty(firstName) && isEmpty(lastName)) {
            String username = post.get("UserName", "");
            firstName = username;
        }
        String image = "";
        String type = post.data.get("Type");
        if (!isEmpty(type) && "picture"
                .equals(type)) {
            image = post.data.get("PostImage");
        }

        Intent i = new Intent();
        i.putExtra("KEY_FIRST_NAME", firstName);
        i.putExtra("KEY_LAST_NAME", lastName);
        i.putExtra("KEY_PROFILE_URL", post.data.get("imageurl"));
        if (!isEmpty(image))
            i.putExtra("KEY_IMAGE_URL", image);

        ActivityLauncher.launch(getActivity(), i, ActivityLauncher.SCREEN_IMAGE_VIEWER, " ",
                ActivityLauncher.LaunchMode.Activity, true);
    }

    /**
     * When a permission is needed, the post is held in pendingPost and the request uses
     * MENU_SHARE_CODE, so onRequestPermissionsResult can finish the share.
     */
    private void sharePost(JsonRecord post) {

        if (PermissionUtils.needsPermission(getActivity())) {
            pendingPost = post;
            PermissionUtils.requestPermission(getActivity(), MENU_SHARE_CODE);
        } else {
            doSharePost(post);
        }
    }

    /**
     * Builds the post's web address from the event and post ids and starts a ShareTask with the
     * post-image view and the image URL, which is empty unless the post is a "picture".
     */
    private void doSharePost(JsonRecord post) {
        Analytics.instance.trackAction("share", "post", postId);

        //Check for image
        String image = "";
        String type = post.data.get("Type");
        if (!isEmpty(type) && "picture".equals(type)) {
            image = post.data.get("PostImage");
        }

        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }

        // The template takes the event id as %1$s and the post id as %2$s; String.format ignores
        // the trailing empty argument.
        String domainUrl = DomainUtils.buildUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s");
        String shareUrl = String.format(domainUrl,
                EventManager.getInstance().getEventId(),
                post.get("PostId"),
                "");

        shareTask = new ShareHelper.ShareTask(this,
                shareUrl,
                postImageTextView, post);
        shareTask.execute(new String[]{image});
    }

    /**
     * Opens the post-action screen, passing the screen type and its data as extras.
     */
    private void openScreen(int screenType, String title, String data) {
        Intent i = new Intent();
        i.putExtra("KEY_SCREEN_TYPE", screenType);
        i.putExtra("KEY_EXTRA_DATA", data);
        ActivityLauncher.launch(getActivity(), i, ActivityLauncher.SCREEN_POST_ACTION, title,
                ActivityLauncher.LaunchMode.Activity, true);
    }

    /**
     * Screen type 1 with the post's "PostId" opens the comment composer.
     */
    private void openCommentScreen(JsonRecord post) {
        openScreen(1, ThemeUtils.getText("activityfeed_action_comment"),
                post.data.get("PostId"));
    }

    /**
     * Needs a network connection, otherwise it shows a toast and returns. The toggle runs in
     * submitInBackground. The callback copies "Like", "LikeCount" and "LastLike" from the changed
     * record into the held one, keeps the values for onBackPressed and rebinds the likes.
     */
    private void likePost(final JsonRecord post) {

        if (!Network.isConnected()) {
            Toast.makeText(getContext(), ThemeUtils.getText("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        submitInBackground(getContext().getApplicationContext(), post, new PostDataProvider.ResultCallback() {
            @Override
            public void onResult(Object original, Object changed) {
                // Both records must be present and be JsonRecord instances; anything else leaves
                // the post unchanged.
                if (original == null || changed == null) return;
                JsonRecord postOld = null;
                if (original instanceof JsonRecord)
                    postOld = (JsonRecord) original;
                JsonRecord postNew = null;
                if (changed instanceof JsonRecord)
                    postNew = (JsonRecord) changed;

                if (postOld == null || postNew == null) return;

                postOld.data.put("Like", postNew.data.get("Like"));
                postOld.data.put("LikeCount", postNew.data.get("LikeCount"));
                postOld.data.put("LastLike", postNew.data.get("LastLike"));

                likedByUser = postNew.data.get("Like");
                likeCount = postNew.data.get("LikeCount");
                bindLikes(postOld);
            }
        });
    }

    /**
     * Starts a new plain thread for each toggle, passing the application context and the callback
     * on to toggleLike.
     */
    private void submitInBackground(final Context context, final JsonRecord post, final PostDataProvider.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PostDataProvider dataProvider = new PostDataProvider();
                dataProvider.toggleLike(context, post, callback);
            }
        }).start();
    }

    /**
     * Finds the mention id by the tapped pattern; a missing id shows a toast. A guest under login
     * mode "loginenabled" only gets a log line, and anyone else opens the attendee detail.
     */
    private void openMentionProfile(String pattern, int position) {
        String id = null;
        if (mentions != null)
            id = mentions.get(pattern);
        if (isEmpty(id)) {
            Toast.makeText(getContext(), ThemeUtils.getText("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!UserSession.isLoggedIn(getContext()) &&
                UserSession.getLoginMode(getContext()).equals("loginenabled")) {
            AppLog.Logger.log("Leaderboard", "No permission for details");
        } else {
            Intent i = new Intent();
            i.putExtra("id", id);
            ActivityLauncher.launchDetail(getActivity(), i,
                    ActivityLauncher.SCREEN_ATTENDEE_DETAIL, ThemeUtils.getText("attendee_title_detail"));
        }
    }

    /**
     * Only "speaker" and "attendee" posts with a "RegistrantId" open a profile; other sources do
     * nothing.
     */
    private void openProfile(JsonRecord post) {
        String sourceType = post.data.get("SourceType");
        if (isEmpty(sourceType)) return;
        switch (sourceType) {
            case "speaker":
            case "attendee":
                String rId = post.data.get("RegistrantId");
                if (isEmpty(rId)) return;
                openAttendee(rId);
                break;
        }
    }

    private void openAttendee(String id) {
        Intent i = new Intent();
        i.putExtra("id", id);
        ActivityLauncher.launchDetail(getActivity(), i, ActivityLauncher.SCREEN_ATTENDEE_DETAIL, ThemeUtils.getText("attendee_title_detail"));
    }

    /**
     * Opens the in-app feed filtered by the hashtag, with type "KEY_SOURCE_HASHTAG".
     */
    private void openHashtag(String hashtag) {
        Intent i = new Intent();
        i.putExtra("type", "KEY_SOURCE_HASHTAG");
        i.putExtra("KEY_EXTRA_DATA", hashtag);
        ActivityLauncher.launch(getActivity(), i, FeedFragment.class.getCanonicalName(),
                ThemeUtils.getText("attendee_title_detail"),
                ActivityLauncher.LaunchMode.Activity, true);
    }

    /**
     * Builds the site's hashtag address from the tag; both branches end by opening it through
     * openUrl.
     */
    private void openTwitterHashtag(String hashtag) {
        String url = "https://twitter.com/hashtag/" + hashtag;
        boolean twitterApp = isAppInstalled(getContext().getApplicationContext(), "com.twitter.android");
        if (twitterApp) {
            AppPreferences.ExternalApp.setOpened(getContext(), true);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.twitter.android");
            i.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    /**
     * Needs a page id and a post id; "123_456" split on "_" gives page "123" and post "456", and
     * further parts are ignored.
     */
    private void openFacebookPost(String[] posts) {
        if (posts == null || 2 > posts.length) return;
        String pageId = posts[0];
        String postId = posts[1];
        String url = String.format("https://www.facebook.com/%1$s/posts/%2$s", pageId, postId);
        boolean facebookApp = isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana");
        if (facebookApp) {
            AppPreferences.ExternalApp.setOpened(getContext(), true);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.facebook.katana");
            i.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    /**
     * Needs both the user name and the status id; either empty returns without opening anything.
     */
    private void openTwitterStatus(String userName, String postId) {
        if (isEmpty(userName) || isEmpty(postId)) return;
        String url = String.format("https://twitter.com/%1$s/status/%2$s", userName, postId);
        boolean twitterApp = isAppInstalled(getContext().getApplicationContext(), "com.twitter.android");
        if (twitterApp) {
            AppPreferences.ExternalApp.setOpened(getContext(), true);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.twitter.android");
            i.setData(Uri.parse(url));
            openUrl(url);
        } else {
            openUrl(url);
        }
    }

    /**
     * Empty URLs and missing connectivity each show a toast; otherwise the trimmed URL is handed
     * to IntentUtils.
     */
    private void openUrl(String url) {
        if (isEmpty(url)) {
            Toast.makeText(getContext(), ThemeUtils.getText("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!Network.isConnected()) {
            Toast.makeText(getContext(), ThemeUtils.getText("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        IntentUtils.openUrl(this, url.trim(), "");
    }

    /**
     * Uses the held post's "PostId" split on "_", whatever the argument holds.
     */
    private void openFacebookSource(String data) {
        String postId = post.data.get("PostId");
        if (isEmpty(postId)) return;
        openFacebookPost(postId.split("_"));
    }

    /**
     * Opens the status from the held post's "UserName" and "PostId", whatever the argument holds.
     */
    private void openTwitterSource(String text) {
        String twitterId = post.data.get("PostId");
        openTwitterStatus(post.data.get("UserName"), twitterId);
    }

    /**
     * Only "facebook" and "twitter" open their source post; "instagram" and other values do
     * nothing.
     */
    private void openSocialSource(JsonRecord post) {
        String sourceType = post.data.get("SourceType");
        switch (sourceType) {
            case "facebook":
                openFacebookSource("");
                break;
            case "twitter":
                openTwitterSource("");
                break;
            case "instagram":
                break;
            default:
                break;
        }
    }

    /**
     * Shows the open-on-source bar in the source's colour, text and icon; tapping it reaches
     * openSocialSource through onClick.
     */
    private void showSocialBar(String sourceType) {
        if (getView() == null) return;
        View socialView = getView().findViewById(R.id.view_on_social);
        socialView.setVisibility(View.VISIBLE);
        TextView socialText = socialView.findViewById(R.id.tv_social);
        ImageView socialIcon = socialView.findViewById(R.id.iv_social);
        socialView.setOnClickListener(this);
        switch (sourceType) {
            case "twitter":
                socialView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                socialText.setText(ThemeUtils.getText("news_action_open_twitter"));
                socialIcon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_twitter));
                break;
            case "instagram":
                socialView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                socialText.setText(ThemeUtils.getText("news_action_open_instagram"));
                socialIcon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_instagram));
                break;
            case "facebook":
                socialView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                socialText.setText(ThemeUtils.getText("news_action_open_facebook"));
                socialIcon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_facebook));
                break;
            default:
                break;
        }
    }

    /**
     * Gets the tag without its leading marker. An empty source opens the in-app feed, "twitter"
     * the site's hashtag page, "facebook" the source post itself, and any other source the in-app
     * feed.
     */
    private void openSourceHashtag(String data) {
        if (isEmpty(data)) {
            Toast.makeText(getContext(), ThemeUtils.getText("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!Network.isConnected()) {
            Toast.makeText(getContext(), ThemeUtils.getText("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }

        String sourceType = post.data.get("SourceType");

        if (isEmpty(sourceType)) {
            openHashtag(data);
            return;
        }
        switch (sourceType) {
            case "twitter":
                openTwitterHashtag(data);
                break;
            case "facebook":
                openFacebookSource(data);
                break;
            default:
                openHashtag(data);
                break;

        }
    }

    /**
     * Gets the trimmed pattern and its start offset; an empty pattern or negative offset shows a
     * toast. "twitter" and "facebook" posts open the source post after a network check, and others
     * open the mentioned profile.
     */
    private void openSourceMention(String data, int position) {
        if (isEmpty(data) || position < 0) {
            Toast.makeText(getContext(), ThemeUtils.getText("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }

        String sourceType = post.data.get("SourceType");
        if (isEmpty(sourceType)) {
            openMentionProfile(data, position);
            return;
        }
        switch (sourceType) {
            case "twitter":
                if (!Network.isConnected()) {
                    Toast.makeText(getContext(), ThemeUtils.getText("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
                openTwitterSource(data);
                break;
            case "facebook":
                if (!Network.isConnected()) {
                    Toast.makeText(getContext(), ThemeUtils.getText("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
                openFacebookSource(data);
                break;
            default:
                openMentionProfile(data, position);
                break;

        }
    }

    private boolean isAppInstalled(Context context, String packageName) {
        return false;
    }

    /**
     * Reads the post id and share flag, finishing the activity when the id is empty. The instance
     * is retained across re-creation, the date format is prepared before anything can bind, and
     * the first forced load includes the post at offset 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA", "");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }
        if (isEmpty(postId)) {
            AppLog.Logger.log(TAG, "Detail screen data not available");
            getActivity().finish();
            return;
        }
        Analytics.instance.trackScreen("post", postId, "postDetail");
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Scoped to the activity, so the fragment and the report dialog work on the same reported
        // item.
        viewModel = ViewModelProviders.of(getActivity()).get(ReportViewModel.class);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        loadComments(true, true, loadOffset);
    }

    /**
     * Only MENU_SHARE_CODE is handled: a grant shares the held post, and pendingPost is cleared
     * whether or not it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MENU_SHARE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Access granted, go on and share it
                    doSharePost(pendingPost);
                }
                pendingPost = null;
                break;
        }
    }

    /**
     * Serves as both the share menu item id and the permission request code, so
     * onOptionsItemSelected and onRequestPermissionsResult both switch on it.
     */
    private static final int MENU_SHARE_CODE = 77;

    /**
     * Looks up the post views and sets up pattern taps: mode 0 as a hashtag, 2 as a URL, 4 as a
     * number to dial and 5 as a mention, which bindPost enables later. It then applies the theme
     * colours and labels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_post_detail,
                container, false);
        likedByText = view.findViewById(R.id.tv_like_detail);
        likeDetailIcon = view.findViewById(R.id.iv_like_detail);
        profileImage = view.findViewById(R.id.iv_profile_picture);
        initialText = view.findViewById(R.id.tv_initial);
        nameText = view.findViewById(R.id.tv_name);
        postText = view.findViewById(R.id.tv_post_text);
        postImage = view.findViewById(R.id.iv_post_image);
        likeView = view.findViewById(R.id.view_like);
        likeIcon = view.findViewById(R.id.iv_like);
        likeCountText = view.findViewById(R.id.tv_like);
        replyView = view.findViewById(R.id.view_reply);
        replyIcon = view.findViewById(R.id.iv_reply);
        replyCountText = view.findViewById(R.id.tv_reply);
        shareIcon = view.findViewById(R.id.iv_share);
        shareView = view.findViewById(R.id.ll_share);
        postTypeIcon = view.findViewById(R.id.iv_post_type);
        reportIcon = view.findViewById(R.id.iv_report_abuse_post);
        postTimeText = view.findViewById(R.id.tv_post_time);
        commentCountText = view.findViewById(R.id.tv_comments);
        commentsList = view.findViewById(R.id.rv_comments);
        locationText = view.findViewById(R.id.tv_location);
        postImageTextView = view.findViewById(R.id.view_post_image_text);
        swipeRefresh = view.findViewById(R.id.view_swipe_refresh);
        postText.setModeType(4);
        postText.setModeType(2);
        postText.setModeType(0);
        postText.setClickListener(new MelvovioTextView.OnPatternClickListener() {

            @Override
            public void onPatternClick(Context context, int mode, String value, int start, int end) {
                if (isEmpty(value)) {
                    Toast.makeText(context, ThemeUtils.getText("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (mode) {
                    case 0:
                        // The first character is dropped, so "#expo" is passed on as "expo".
                        openSourceHashtag(value.trim().substring(1));
                        break;
                    case 5:
                        openSourceMention(value.trim(), start);
                        break;
                    case 2:
                        openUrl(value);
                        break;
                    case 4:
                        IntentUtils.dial(getActivity(), value.trim());
                        break;
                }
            }
        });

        ButtonUtils.applyFonts((ViewGroup) view);
        // Set here, before any comments arrive, because the adapter and its view holders take this
        // colour when they are created.
        textColor = ThemeUtils.getColor("textcolor");
        initialText.setTextColor(textColor);
        nameText.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeCountText.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        postTimeText.setTextColor(textColor);
        commentCountText.setTextColor(textColor);
        locationText.setTextColor(textColor);

        // The image click is set here and again in bindPost, where the post is also attached as a
        // tag.
        postImage.setOnClickListener(this);
        String imgLabel = ThemeUtils.getText("general_label_image");
        profileImage.setContentDescription(imgLabel);
        postImage.setContentDescription(imgLabel);
        postTypeIcon.setContentDescription(imgLabel);
        shareIcon.setContentDescription(ThemeUtils.getText("general_action_share"));
        reportIcon.setContentDescription(imgLabel);
        reportIcon.setOnClickListener(this);
        return view;
    }

    /**
     * Because the instance is retained, this runs only when the fragment is really destroyed. It
     * stops the load so no late callback reaches it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentsTask != null) {
            commentsTask.cancel(true);
            commentsTask = null;
        }
        comments = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#eeeeee"));

        int overlayColor = ThemeUtils.getColor("actionImageOverlayColor");
        this.likedByText.setTextColor(overlayColor);
        Drawable d = ButtonUtils.getTintedDrawable(getContext(), R.drawable.liked, overlayColor);
        likeDetailIcon.setImageDrawable(d);
        swipeRefresh.setOnRefreshListener(this);
        // The kept fragment gets a new view when the screen turns: the post and comments it holds
        // show again, the comments in an adapter of the new list's own.
        if (post != null) {
            // The old adapter belongs to the previous list, so it is dropped so addComments builds
            // one for the new view. The comments are copied because addComments clears
            // this.comments before adding, which would empty the very list it was given.
            commentAdapter = null;
            bindPost(post);
            if (comments != null)
                addComments(new ArrayList<>(comments), true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // A result is set only after a like or comment changed something. It carries
        // RESULT_OK with KEY_UPDATE_POST and only the non-empty fields.
        if (isEmpty(likeCount) && isEmpty(commentCount) && isEmpty(likedByUser)) {
            return super.onBackPressed();
        }

        Intent i = new Intent();
        i.putExtra("type", "KEY_UPDATE_POST");
        if (!isEmpty(likeCount))
            i.putExtra("KEY_LIKE_COUNT", likeCount);
        if (!isEmpty(commentCount))
            i.putExtra("KEY_COMMENT_COUNT", commentCount);
        if (!isEmpty(likedByUser))
            i.putExtra("KEY_POST_LIKED_BY_USER", likedByUser);
        // The result is set on the activity before the default back handling closes it.
        getActivity().setResult(Activity.RESULT_OK, i);
        return super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share item needs a bound post; guests are sent to login instead.
        switch (item.getItemId()) {
            case MENU_SHARE_CODE:
                if (post == null) break;
                if (isLoggedIn()) {
                    sharePost(post);
                } else {
                    showLogin();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share action appears only when sharing is enabled, tinted with the theme navigation
        // colour.
        if (shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, MENU_SHARE_CODE, Menu.NONE, ThemeUtils.getText("general_action_share"));
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            Drawable d = ButtonUtils.getTintedDrawable(getActivity(), R.drawable.ic_holo_share, ThemeUtils.getColor("navigationColor"));
            shareItem.setIcon(d);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dispatches by view id. Actions that change or open things for the post need it to be bound,
     * and replying, liking and sharing also need a logged-in user.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_post_image:
                openPostImage(post);
                break;
            case R.id.iv_report_abuse_post:
                viewModel.setReportedItem(post);
                new ReportDialog(getActivity(), viewModel.getReportedItem(), reportListener).showDialog();
                break;
            case R.id.view_on_social:
                openSocialSource(post);
                break;
            case R.id.tv_name:
            case R.id.ll_profile_picture:
                if (post == null) return;
                openProfile(post);
                break;
            case R.id.view_reply:
                if (post == null) return;
                if (isLoggedIn()) {
                    openCommentScreen(post);
                } else {
                    showLogin();
                }
                break;
            case R.id.view_like:
                if (post == null) return;
                if (isLoggedIn()) {
                    likePost(post);
                } else {
                    showLogin();
                }
                break;
            case R.id.tv_like_detail:
                if (post == null) return;
                // The local postId shadows the field and takes the bound post's own "PostId".
                String postId = post.data.get("PostId");
                openLikes(postId);
                break;
            case R.id.ll_share:
                if (post == null) return;
                if (isLoggedIn()) {
                    sharePost(post);
                } else {
                    showLogin();
                }
                break;
        }
    }

    /**
     * Reloads the post and the first page, forced past any running task. The spinner is stopped at
     * once rather than when the load finishes.
     */
    @Override
    public void onRefresh() {
        loadOffset = 0;
        loadComments(true, true, loadOffset);
        swipeRefresh.setRefreshing(false);
    }

}
