/*
 * Builds and runs a form for posting a question to an event, optionally aimed at one speaker of a
 * session or of the event. onCreateView reads the target ids from the fragment arguments, binds
 * and themes the views, and calls loadSpeakers. loadSpeakers either looks up a fixed speaker
 * directly or starts loader 10002, and onLoadFinished fills the speaker list from its result.
 * Tapping the submit menu item runs validation in onOptionsItemSelected; sendQuestion then packs
 * the fields into name-value pairs and starts loader 10001, whose JSON reply either closes the
 * screen through the handler or shows the error. The anonymous toggle and the login state decide,
 * via updateFormVisibility, which input blocks appear and whether typed name and company are sent.
 */
package app.question;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ButtonUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app.utils.Network;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextFormatter;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app1105300000937.R;

import theme.ThemeUtils;
import session.UserSession;
import database.SpeakerDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the anonymous checkbox and the speaker arrow, and as the
 * callback for both loaders; the loader id (10001 for submit, 10002 for the speaker query) tells
 * the callbacks apart.
 */
public class AddQuestionFragment extends BaseFragment implements
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object> {

    /**
     * Speaker choices shown in the dialog and indexed by its rows. It is replaced by a fresh copy
     * each time loader 10002 delivers, and it stays empty when a fixed speaker id was passed in.
     */
    private List<JsonRecord> speakers = new ArrayList<>();

    /**
     * Set only when a speaker id arrives in the arguments; it holds the database row for that
     * speaker.
     */
    private JsonRecord speaker = null;

    private EditText questionInput, nameInput, companyInput;

    private ImageView anonymousCheckbox, arrowDownImage;

    private String speakerId, eventId, sessionId;

    /**
     * anonymous follows the checkbox, and submitting blocks a second submit until a reply fails.
     * analyticsLogged limits each submit tap to one analytics event. anonymousAllowed comes from
     * the "anonymous" argument, and showNameFields marks that the typed name and company must be
     * validated and sent.
     */
    private boolean anonymous, submitting, analyticsLogged, anonymousAllowed = false, showNameFields;

    /**
     * Read once in onCreateView, before bindViews and updateFormVisibility use it.
     */
    private boolean loggedIn;

    private RelativeLayout attendeeDetailLayout, speakersLayout, anonymousLayout, dataInputLayout;

    private TextView companyLabel, nameLabel, speakerNameView, questionerNameView;

    /**
     * Kept so a row click in the adapter can dismiss the dialog.
     */
    private Dialog speakerDialog;

    /**
     * The speaker whose id is sent with the question. It holds either the fixed speaker, the first
     * loaded row, the placeholder record, or the row picked in the dialog.
     */
    private JsonRecord selectedSpeaker;

    /**
     * Message 2 is posted from onLoadFinished after a successful submit. Because it passes through
     * this Handler, the back navigation runs later as a separate message on the looper of the
     * thread that created the fragment, after the loader callback has returned.
     */
    private Handler handler = new Handler() {

        /*
         * handleMessage() defines the operations to perform when
         * the Handler receives a new Message to process.
         */

        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            switch (msg.what) {
                case 2: // FINISH
                    closeScreen();
                    break;

            }
        }
    };

    /**
     * Kept as the anchor view for every Snackbar; it is cleared in onDestroyView.
     */
    private View rootView;

    /**
     * Finds, styles and labels the form views and wires the two click targets. When the user is
     * logged in, it also fills the attendee block from the stored user record. Callers must set
     * loggedIn before calling this method.
     */
    private void bindViews(View rootView) {

        RoundedImageView attendeeImage = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        attendeeImage.setContentDescription("general_label_image");
        TextView availableNameTV = (TextView) rootView.findViewById(R.id.tv_name_attendee);
        TextView companyNameATV = (TextView) rootView.findViewById(R.id.tv_company_name_attendee);
        nameInput = (EditText) rootView.findViewById(R.id.et_name_attendee);
        companyInput = (EditText) rootView.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = (ImageView) rootView.findViewById(R.id.image_button_checked_anonymous);
        arrowDownImage = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
        speakerNameView = (TextView) rootView.findViewById(R.id.tv_speaker_name);
        dataInputLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_data_input);
        attendeeDetailLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_detail);
        anonymousLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = (TextView) rootView.findViewById(R.id.tv_label_name);
        companyLabel = (TextView) rootView.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) rootView.findViewById(R.id.tv_speaker);
        TextView anonymousLabel = (TextView) rootView.findViewById(R.id.tv_post_question_anonymously);
        questionInput = (EditText) rootView.findViewById(R.id.tv_question);
        speakersLayout = (RelativeLayout) rootView.findViewById(R.id.rel_show_speakers);
        questionerNameView = (TextView) rootView.findViewById(R.id.tv_questioner_name_center);

        ButtonUtils.applyTypeface(availableNameTV);
        ButtonUtils.applyTypeface(companyNameATV);
        ButtonUtils.applyTypeface(nameInput);
        ButtonUtils.applyTypeface(companyInput);
        ButtonUtils.applyTypeface(speakerNameView);
        ButtonUtils.applyTypeface(nameLabel);
        ButtonUtils.applyTypeface(companyLabel);
        ButtonUtils.applyTypeface(speakerLabel);
        ButtonUtils.applyTypeface(anonymousLabel);
        ButtonUtils.applyTypeface(questionInput);
        ButtonUtils.applyTypeface(questionerNameView);

        ButtonUtils.setTextColor(R.id.tv_name_attendee, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.tv_company_name_attendee, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.et_name_attendee, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.et_company_attendee, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.tv_speaker_name, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.tv_label_name, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.tv_label_company, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.tv_post_question_anonymously, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.tv_question, ThemeUtils.getColor("textcolor"), rootView);
        ButtonUtils.setTextColor(R.id.tv_questioner_name_center, ThemeUtils.getColor("textcolor"), rootView);

        nameLabel.setText(ThemeUtils.getText(Constants.LABEL_NAME));
        companyLabel.setText(ThemeUtils.getText(Constants.LABEL_COMPANY));
        speakerLabel.setText(ThemeUtils.getText(Constants.LABEL_SPEAKER));
        anonymousLabel.setText(ThemeUtils.getText(Constants.LABEL_POST_ANONYMOUSLY));
        questionInput.setHint(ThemeUtils.getText(Constants.HINT_QUESTION));
        rootView.setBackgroundColor(Color.TRANSPARENT);

        // The anonymous checkbox and the arrow are the only views routed to onClick. The submit
        // action arrives through the options menu instead.
        anonymousCheckbox.setOnClickListener(this);
        arrowDownImage.setOnClickListener(this);

        arrowDownImage.setContentDescription("general_action_filter");
        // Logged-out users get nothing filled here; updateFormVisibility shows the typed input
        // block for them instead.
        if (loggedIn) {
            JsonRecord jsonRecord = UserSession.getUser(getActivity());
            // If the image URL is present, the picture is loaded and replaced by initials only
            // when loading fails. If it is absent, the initials are shown at once.
            if (jsonRecord.has("imageurl")) {
                ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onError() {
                        // The initials are built from TextFormatter.initial of firstname followed
                        // by that of name, the same as in the branch without an image URL.
                        attendeeImage.setVisibility(View.GONE);
                        TextView textView = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(TextFormatter.initial(jsonRecord.get("firstname"))
                                + TextFormatter.initial(jsonRecord.get("name")));
                    }

                    @Override
                    public void onSuccess() {
                    }
                };

                ImageLoader.load(jsonRecord.get("imageurl"), attendeeImage, callback);
            } else {
                attendeeImage.setVisibility(View.GONE);
                TextView textView = (TextView) rootView.findViewById(R.id.tv_profile_initial);
                textView.setVisibility(View.VISIBLE);
                textView.setText(TextFormatter.initial(jsonRecord.get("firstname"))
                        + TextFormatter.initial(jsonRecord.get("name")));
            }

            // Missing fields default to empty strings, so a user without names yields the single
            // space " ". That value fails the trimmed-length check below, and the visibility of
            // the name views then stays as the layout sets it.
            availableNameTV.setText(jsonRecord.getOrDefault("firstname", "") + " " + jsonRecord.getOrDefault("name", ""));
            String name = jsonRecord.getOrDefault("firstname", "") + " " + jsonRecord.getOrDefault("name", "");
            if (null != name && name.trim().length() > 0) {
                availableNameTV.setVisibility(View.VISIBLE);
                companyNameATV.setVisibility(View.VISIBLE);
                availableNameTV.setText(name);
                questionerNameView.setVisibility(View.GONE);
                // With a company the name and company show as two lines. Without one, both are
                // hidden and only the centered name view is shown.
                if (jsonRecord.has("company")) {
                    companyNameATV.setText(jsonRecord.get("company"));
                } else {
                    availableNameTV.setVisibility(View.GONE);
                    companyNameATV.setVisibility(View.GONE);
                    questionerNameView.setVisibility(View.VISIBLE);
                    questionerNameView.setText(name);
                }
            }
        }

    }

    /**
     * Sets up the form blocks, then resolves the speaker. A speaker id in the arguments fixes the
     * choice with no loader. Otherwise loader 10002 queries speakers that allow Q&A, either for
     * the given session (sorted by name, then first name, ignoring case) or for the whole event.
     */
    private void loadSpeakers() {
        updateFormVisibility();
        if (null != speakerId) {
            // The database lookup result is used without a null check, so the speaker id must
            // exist in the "speakers" table.
            speaker = SpeakerDatabase.findFirst("speakers", "id", speakerId);
            selectedSpeaker = speaker;
            speakerNameView.setText(StringUtils.fullName(speaker.get("firstname"), speaker.get("name")));
            // Hiding the arrow removes the only way to open the speaker dialog, so the fixed
            // speaker cannot be changed.
            arrowDownImage.setVisibility(View.GONE);
        } else {
            String query = "";
            // A session id takes priority over the event id. The chosen id is concatenated
            // straight into the SQL text.
            if (null != sessionId) {
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + sessionId + " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            } else {
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + eventId;
            }
            AsyncInputOperations input = new AsyncInputOperations(
                    10002,
                    new QuestionRequestObject(query));

            final Bundle args = new Bundle();
            args.putParcelable("addQuestionRequestObject", input);

            // initLoader reuses an existing loader with id 10002 and its last result, for example
            // after the view is recreated. forceLoad makes it start loading right away.
            getActivity().getSupportLoaderManager()
                    .initLoader(
                            10002, args, this).forceLoad();
        }

    }

    /**
     * Leaves the form the same way a back press would.
     */
    private void closeScreen(){
        getActivity().onBackPressed();
    }

    /**
     * Collects the form values into name-value pairs and starts the submit loader. It is called
     * only after onOptionsItemSelected has validated the input and set submitting.
     */
    private void sendQuestion(String question) {

        KeyboardUtils.hide();

        List<ParcelableNameValuePair> nameValuePairs = new ArrayList<ParcelableNameValuePair>();

        // eventid is always sent; sessionid is sent only when the form was opened for a session.
        nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));

        if (sessionId != null) {
            nameValuePairs.add(new ParcelableNameValuePair("sessionid", sessionId));

            // With a session, the analytics event is keyed on the session; the speaker event below
            // is logged only when there is no session. A tap therefore logs at most one event.
            if (!analyticsLogged) {
                Analytics.instance.logEvent("addquestion", "session", sessionId);
                analyticsLogged = true;
            }
        }

        // The placeholder entry stands for no particular speaker
        if (null != selectedSpeaker && !StringUtils.fullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")).equalsIgnoreCase(ThemeUtils.getText(Constants.SPEAKER_PLACEHOLDER))) {
            // The speaker id is added only for a real speaker, never for the placeholder row. The
            // placeholder is detected by comparing its display name with the placeholder text.
            nameValuePairs.add(new ParcelableNameValuePair("speakerid",
                    selectedSpeaker.get("id")));
            if(sessionId == null) {
                if (!analyticsLogged) {
                    Analytics.instance.logEvent("addquestion", "speaker", selectedSpeaker.get("id"));
                    analyticsLogged = true;
                }
            }
        }

        // The question text is sanitized here, after the caller trimmed it.
        nameValuePairs.add(new ParcelableNameValuePair("description", StringUtils.sanitize(question)));

        // The anonymous flag travels as "1" or "0".
        String isAnonymous = anonymous ? "1" : "0";
        nameValuePairs.add(new ParcelableNameValuePair("anonymous", isAnonymous));

        // The session is reloaded first so getUser below reads current data.
        UserSession.load(getContext());
        JsonRecord userDetails = UserSession.getUser(getActivity());
        // A non-anonymous post sends only the registrant id. An anonymous post from a known user
        // also sends the stored name and company as askbyname and askbycompany.
        if (!anonymous) {
            if (userDetails != null && !StringUtils.isEmpty(userDetails.get("id"))) {
                nameValuePairs.add(new ParcelableNameValuePair("registrant", userDetails.get("id")));
            }
        } else {
            if (userDetails != null && !StringUtils.isEmpty(userDetails.get("id"))) {
                nameValuePairs.add(new ParcelableNameValuePair("registrant", userDetails.get("id")));
                nameValuePairs.add(new ParcelableNameValuePair("askbyname", userDetails.get("name")));
                nameValuePairs.add(new ParcelableNameValuePair("askbycompany",  userDetails.get("company")));
            }
        }

        // Typed name and company are sent only when showNameFields is set, which happens for
        // logged-out users posting non-anonymously. Trimmed, non-empty values alone are added.
        if (showNameFields) {
            if (nameInput.getText() != null && !StringUtils.isEmpty(nameInput.getText().toString())) {
                nameValuePairs.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            }
            if (companyInput.getText() != null && !StringUtils.isEmpty(companyInput.getText().toString())) {
                nameValuePairs.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
            }
        }

        // Both loaders pass their input in the same bundle key, and onCreateLoader reads it from
        // there.
        QuestionRequestObject questionRequestObject = new QuestionRequestObject(nameValuePairs, false);
        AsyncInputOperations input = new AsyncInputOperations(
                10001,
                questionRequestObject);

        final Bundle args = new Bundle();
        args.putParcelable("addQuestionRequestObject", input);

        // initLoader would hand back an existing 10001 loader with its old arguments. On a repeat
        // submit restartLoader is used, so the new question pairs are the ones sent.
        Loader<Object> existingLoader = getActivity().getSupportLoaderManager().getLoader(10001);

        if(existingLoader != null){
            getActivity().getSupportLoaderManager()
                    .restartLoader(
                            10001, args, this).forceLoad();
        }else{
            getActivity().getSupportLoaderManager()
                    .initLoader(
                            10001, args, this).forceLoad();
        }
    }

    /**
     * Logged-out users see the typed name and company block. Its labels and showNameFields depend
     * on the anonymous flag: non-anonymous sets showNameFields to true, anonymous sets it to
     * false. Logged-in users see the profile block, and showNameFields is left unchanged. The
     * anonymous row is shown only when the arguments allow it. onClick calls this again after
     * every checkbox toggle.
     */
    private void updateFormVisibility() {

        if (!loggedIn) {
            attendeeDetailLayout.setVisibility(View.GONE);
            dataInputLayout.setVisibility(View.VISIBLE);
            if (!anonymous) {
                nameLabel.setText(ThemeUtils.getText(Constants.LABEL_NAME));
                companyLabel.setText(ThemeUtils.getText(Constants.LABEL_COMPANY));
                showNameFields = true;
            } else {
                nameLabel.setText(ThemeUtils.getText(Constants.LABEL_NAME_ANONYMOUS));
                companyLabel.setText(ThemeUtils.getText(Constants.LABEL_COMPANY_ANONYMOUS));
                showNameFields = false;
            }
        } else {
            // No input fields appear here, so the submit validation that checks dataInputLayout
            // visibility is skipped for logged-in users.
            attendeeDetailLayout.setVisibility(View.VISIBLE);
            dataInputLayout.setVisibility(View.GONE);
        }

        if (!anonymousAllowed) {
            anonymousLayout.setVisibility(View.GONE);
        }else {
            anonymousLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new dialog on each open, listing the current speakers list with 2-pixel themed
     * dividers. Picking a row is handled in SpeakerViewHolder.
     */
    private void showSpeakerDialog() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(ThemeUtils.getText(Constants.TITLE_SELECT_SPEAKER));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(v);
        speakerDialog.setCancelable(true);
        RecyclerView recyclerViewSpeakers = (RecyclerView) speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerViewSpeakers.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerViewSpeakers.getContext(), layoutManager.getOrientation());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setSize(2, 2);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(ThemeUtils.getColor("cellSeparator"));
        itemDecoration.setDrawable(gradientDrawable);
        recyclerViewSpeakers.addItemDecoration(itemDecoration);
        // The adapter gets the same list object that the view holder click reads through speakers,
        // so positions match as long as the list is not replaced while the dialog is open.
        recyclerViewSpeakers.setAdapter(new SpeakerAdapter(speakers));
        speakerDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the submit item appears.
        setHasOptionsMenu(true);
    }

    /**
     * Adds the submit action with id 9000, which onOptionsItemSelected matches, and always shows
     * it in the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add the submit menu item to the actionbar
        menu.add(Menu.NONE, 9000, Menu.NONE,
                ThemeUtils.getText(Constants.ACTION_SUBMIT)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the form without attaching it to the container and reads the required arguments;
     * getArguments must not be null. Order matters here: the ids and loggedIn must be set before
     * bindViews, and the views must be bound before loadSpeakers touches them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);

        Bundle bundle = getArguments();

        speakerId = bundle.getString("speakerid");
        eventId = bundle.getString("eventid");
        sessionId = bundle.getString("sessionid");
        // A missing "anonymous" argument reads as false, which hides the anonymous row.
        anonymousAllowed = bundle.getBoolean("anonymous");
        loggedIn = UserSession.isLoggedIn(getActivity());

        bindViews(rootView);
        loadSpeakers();
        return rootView;
    }

    /**
     * Drops the view references, and the dialog that holds them, so the destroyed view hierarchy
     * can be collected. The speaker list and selection fields stay set.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        arrowDownImage = null;
        attendeeDetailLayout = null;
        speakersLayout = null;
        anonymousLayout = null;
        dataInputLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        questionerNameView = null;
        speakerDialog = null;
        rootView = null;
    }

    /**
     * Runs the submit flow only for item 9000 while no submit is in progress. The order of checks
     * is: connection, then typed name and company, then the non-empty question. Each failed check
     * shows a Snackbar and returns without sending.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 9000 && !submitting) {
            // Reset on every tap so the next sendQuestion logs one analytics event again.
            analyticsLogged = false;
            if (Network.isConnected(getActivity())) {
                String question = questionInput.getText().toString().trim();

                // For the typed fields, both empty, name only empty and company only empty each
                // show their own message, tested in that order. For example, a name with a blank
                // company gets the company-required message.
                if (showNameFields) {
                    if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_NAME_AND_COMPANY_REQUIRED), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (nameInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_NAME_REQUIRED), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_COMPANY_REQUIRED), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }

                // This block applies only to a non-anonymous post with the anonymous option
                // offered and the input block visible. When both fields are empty it shows the
                // "missing" message, not the "required" one.
                if (!anonymous && anonymousAllowed && dataInputLayout.getVisibility() == View.VISIBLE) {
                    if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_NAME_AND_COMPANY_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (nameInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_NAME_REQUIRED), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_COMPANY_REQUIRED), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }

                // submitting is set before sending, and only a failed reply in onLoadFinished
                // clears it. A success closes the screen instead.
                if (question.length() > 0) {
                    submitting = true;
                    sendQuestion(question);
                } else {
                    Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_QUESTION_REQUIRED), Snackbar.LENGTH_LONG)
                            .show();
                }
            } else {
                Snackbar.make(rootView, ThemeUtils.getText(Constants.ERROR_NO_CONNECTION), Snackbar.LENGTH_LONG)
                        .show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle bundle) {
        // The loader input can be null when no bundle is given; otherwise it is the operation
        // stored by loadSpeakers or sendQuestion.
        AsyncInputOperations input = bundle != null ? (AsyncInputOperations) bundle.getParcelable("addQuestionRequestObject") : null;
        return new QuestionLoader<>(getActivity(), new ApiRequestClient(getActivity()), input);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The two-argument Html.fromHtml exists only from API 24 (N), so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ((TCActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle()));
        } else {
            ((TCActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle(), Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Toggles the anonymous flag and its checkbox image, then recomputes which blocks show. The
     * arrow opens the speaker dialog only when there are at least two entries, which after loading
     * means the placeholder plus two or more speakers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:
                if (!anonymous) {
                    anonymous = true;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                    updateFormVisibility();
                } else {
                    anonymous = false;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                    updateFormVisibility();
                }
                break;
            case R.id.iv_arrow_down:
                if (speakers.size() > 1) {
                    showSpeakerDialog();
                }
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        switch (loader.getId()) {
            // A reply counts as success only when "status" is "200" and "error" is empty, ignoring
            // case. If either key is missing, the JSONException leaves status empty, so the
            // failure branch runs and shows whatever errorMessage holds. A null result changes
            // nothing, and submitting stays set.
            case 10001:
                if (null != result) {
                    JSONObject responseObject = (JSONObject) result;
                    String status = "";
                    String errorMessage = "";
                    try {
                        status = responseObject.getString("status");
                        errorMessage = responseObject.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        AppLog.Logger.error("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }
                    if (status.equalsIgnoreCase("200") && errorMessage.equalsIgnoreCase("")) {
                        handler.sendEmptyMessage(2);
                    } else {
                        submitting = false;
                        Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            // With 0 speakers the speaker row is hidden. With 1 the speaker is preselected and the
            // arrow hidden. With more, a placeholder record is put first and selected. For
            // example, 3 loaded speakers become a 4-entry list with the placeholder at index 0,
            // and no speakerid is sent unless the user picks a row.
            case 10002:
                if (null != result) {
                    ArrayList<JsonRecord> array = (ArrayList<JsonRecord>) result;
                    // A copy: the loader keeps its result and hands it out again to a new view,
                    // which must not find the placeholder already in it.
                    speakers = new ArrayList<>(array);
                    if (speakers.size() == 0) {
                        speakersLayout.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        arrowDownImage.setVisibility(View.GONE);
                    }
                    if (speakers.size() > 0) {
                        selectedSpeaker = speakers.get(0);
                        String name = StringUtils.fullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerNameView.setText(name);
                        if (speakers.size() > 1) {
                            // With several speakers, a placeholder entry goes first and is selected
                            JsonRecord record = new JsonRecord();
                            name = ThemeUtils.getText(Constants.SPEAKER_PLACEHOLDER);
                            // The placeholder record has only a "name" key, holding the
                            // placeholder text; sendQuestion's comparison relies on this to
                            // recognise it.
                            record.data.put("name", name);
                            speakers.add(0, record);
                            selectedSpeaker = speakers.get(0);
                            speakerNameView.setText(name);
                        }
                    }
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Inner class so that row clicks can update the fragment's selectedSpeaker, speakerNameView
     * and speakerDialog directly.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

        private List<JsonRecord> speakerList;

        SpeakerAdapter(List<JsonRecord> list) {
            speakerList = list;
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            JsonRecord record = speakerList.get(position);
            String name = StringUtils.fullName(record.get("firstname"), record.get("name")      );
            // The full name is first parsed as HTML to get plain text and then passed through
            // TextFormatter.format before display.
            name = TextFormatter.format(Html.fromHtml(name).toString());
            holder.nameText.setText(name);
        }

        @Override
        public int getItemCount() {
            return speakerList.size();
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;

            /**
             * The row's click listener is set once, here, and getAdapterPosition is read at click
             * time, so a recycled holder selects the row it currently shows. The click copies that
             * entry into selectedSpeaker, shows its name and dismisses the dialog.
             */
            SpeakerViewHolder(View view) {
                super(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedSpeaker = speakers.get(getAdapterPosition());
                        speakerNameView.setText(StringUtils.fullName(selectedSpeaker.get("firstname"),
                                selectedSpeaker.get("name")));
                        speakerDialog.dismiss();
                    }
                });
                nameText = (TextView) view.findViewById(R.id.text_view_speaker_name);
                ButtonUtils.applyTypeface(nameText);
                ButtonUtils.setTextColor(R.id.text_view_speaker_name, ThemeUtils.getColor("textcolor"), view);

                // Transparent rows let the dialog background show through, matching the
                // transparent form root.
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }
}
