/*
 * Shows one stored question with its asker, its target speaker and any answer, and lets a user in
 * the answering role type and submit an answer. onCreateView reads the question id, event id and
 * role from the arguments, loads the stored question, and binds and themes the views. It then
 * either renders at once through showQuestion or first refetches through loader 10033 and renders
 * in onLoadFinished. The submit menu item calls submitAnswer, which posts through loader 100014;
 * onLoadFinished then either confirms and leaves the screen through the handler, or clears the
 * submitting flag so the user can retry. The answered, answerText and registrantRole fields are
 * shared state that showQuestion and onCreateOptionsMenu both read to decide whether editing is
 * allowed.
 */
package app.question;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.AsyncInputOperations;
import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.ButtonUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DeviceIds;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.KeyboardUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.Network;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextFormatter;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app1105300000937.R;

import database.SpeakerDatabase;
import session.UserSession;
import theme.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class AnswerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks< Object > {

	private RelativeLayout answerFromSpeakerLayout;
	private String eventId;
	private String questionId;
	private TextView questionText;
	/**
	 * Record of the question's speaker. showQuestion sets it, and the speaker image's error
	 * callback reads it later.
	 */
	private JsonRecord speaker = null;
	private RoundedImageView questionerImage, speakerImage;
	private TextView questionerName, questionerCompany, speakerName, speakerCompany, profileInitial, speakerInitial;
	private TextView answerView;
	private ImageView anonymousImage;
	private TextView anonymousName;
	private TextView speakerNameCenter;
	private MenuItem answerMenuItem;
	private EditText answerEdit;
	private JsonRecord question;
	private boolean fromNotification;
	/**
	 * Role taken from the arguments. showQuestion may lower it to the viewer role, and that
	 * lowered value then governs both the menu item and the edit box.
	 */
	private String registrantRole;
	private View rootView;
	private RelativeLayout questionTypeAnswerLayout;
	/**
	 * Set before a submit request goes out and cleared only when the result reports failure, so
	 * repeated taps cannot send a second request while one is pending. After a successful submit
	 * it stays set while the screen closes.
	 */
	private boolean submitting;
	/**
	 * True when question_isanswered is present and not "0" in any case; it stays false when the
	 * field is missing.
	 */
	private boolean answered;
	/**
	 * Raw stored answer. When it is null on an answered question, showQuestion shows the no-answer
	 * hint instead of an answer.
	 */
	private String answerText;

	/**
	 * Message 2 navigates back. It is posted after a successful submit, so the screen closes after
	 * the confirmation snackbar has been shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 2:
					getActivity().onBackPressed();

					break;
			}
		}
	};
	/**
	 * Looks up every view and applies the theme typeface, text colour, hint and accessibility
	 * labels. It must run before showQuestion, which dereferences these fields without null
	 * checks.
	 */
	private void bindViews(View view) {
		questionerImage = ( RoundedImageView ) view.findViewById(R.id.rounded_image_attendee);
		questionerName = ( TextView ) view.findViewById(R.id.tv_name_questioner);
		questionerCompany = ( TextView ) view.findViewById(R.id.tv_company_name_questioner);
		questionText = ( TextView ) view.findViewById(R.id.tv_question_to_speaker);
		answerView = ( TextView ) view.findViewById(R.id.tv_answer);
		answerEdit = ( EditText ) view.findViewById(R.id.edit_text_answer);
		anonymousName = (TextView ) view.findViewById(R.id.tv_questioner_name_anonymous);
		profileInitial = ( TextView ) view.findViewById(R.id.tv_profile_initial);

		answerFromSpeakerLayout = ( RelativeLayout ) view.findViewById(R.id.rel_answer_from_speaker);
		questionTypeAnswerLayout = ( RelativeLayout ) view.findViewById(R.id.rel_question_type_answer);

		speakerImage = ( RoundedImageView ) view.findViewById(R.id.rounded_image_speaker);
		speakerName = ( TextView ) view.findViewById(R.id.tv_name_speaker);
		speakerCompany = ( TextView ) view.findViewById(R.id.tv_company_name_speaker);
		speakerInitial = ( TextView ) view.findViewById(R.id.tv_profile_initial_speaker);
		speakerNameCenter = ( TextView ) view.findViewById(R.id.tv_speaker_name_center);
		anonymousImage = ( ImageView ) view.findViewById(R.id.image_view_anonymous);

		ButtonUtils.applyTypeface(questionerName);
		ButtonUtils.applyTypeface(questionText);
		ButtonUtils.applyTypeface(answerView);
		ButtonUtils.applyTypeface(answerEdit);
		ButtonUtils.applyTypeface(anonymousName);
		ButtonUtils.applyTypeface(speakerName);
		ButtonUtils.applyTypeface(speakerNameCenter);
		// Each colour is applied by view id against the given root, using the theme key
		// "textcolor".
		ButtonUtils.setTextColor(R.id.tv_name_questioner, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.tv_company_name_questioner, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.tv_question_to_speaker, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.tv_answer, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.edit_text_answer, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.tv_name_speaker, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.tv_company_name_speaker, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.tv_questioner_name_anonymous, ThemeUtils.getColor("textcolor"), view);
		ButtonUtils.setTextColor(R.id.tv_speaker_name_center, ThemeUtils.getColor("textcolor"), view);
		answerEdit.setHint(ThemeUtils.getText(Constants.ANSWER_HINT));
		answerEdit.setContentDescription(ThemeUtils.getText(Constants.ANSWER_HINT));
		view.setBackgroundColor(Color.TRANSPARENT);


		questionerImage.setContentDescription(ThemeUtils.getText("general_label_image"));
		speakerImage.setContentDescription(ThemeUtils.getText("general_label_image"));
		profileInitial.setContentDescription(ThemeUtils.getText("general_label_image"));
		speakerInitial.setContentDescription(ThemeUtils.getText("general_label_image"));
	}

	/**
	 * Fills every section from the question field and does nothing when that field is null.
	 */
	private void showQuestion() {
		if (question != null) {
			// The asker's registrant record, looked up by question_registrantid. Whether its data
			// is empty decides between the asked-by fields and the full profile.
			JsonRecord registrant = SpeakerDatabase.findFirst("registrant", "id",
					question.get("question_registrantid"));

			if (registrantRole.equalsIgnoreCase(Constants.ROLE_ANSWERER)) {
				// only the question's own speaker keeps the answering role

				final String speakerId = question.get("question_speakerid");

				// The role is lowered only when all of these hold: the question names a speaker,
				// the user has a registrant id, and that speaker record has a registrantid that
				// differs ignoring case. If any of these is missing, the answering role stays.
				if (!StringUtils.isEmpty(speakerId)) {
					JsonRecord questionSpeaker = SpeakerDatabase.findFirst("speakers", "id", speakerId);
					if (!StringUtils.isEmpty(UserSession.getRegistrantId(getActivity()))) {
						if (questionSpeaker.has("registrantid")) {
							if (!UserSession.getRegistrantId(getActivity()).equalsIgnoreCase(
									questionSpeaker.get("registrantid"))) {
								registrantRole = Constants.ROLE_VIEWER;
							}
						}
					}
				}
			}

			// Anonymous only when question_anonymous is "1" in any case. A missing field defaults
			// to "0" and so counts as not anonymous.
			boolean isAnonymous = question.getOrDefault("question_anonymous", "0")
					.equalsIgnoreCase("1");

			String askedByName = question.get("question_askedbyname");
			String askedByCompany = question.get("question_askedbycompany");

			// Three paths follow: the anonymous flag, no registrant record (fall back to the
			// asked-by fields or the anonymous label), and a registrant record (photo or initials,
			// plus name).
			if (isAnonymous) {
				questionerName.setVisibility(View.GONE);
				questionerCompany.setVisibility(View.GONE);
				anonymousName.setVisibility(View.VISIBLE);
				anonymousName.setText(ThemeUtils.getText(Constants.ANONYMOUS_LABEL));
				questionerImage.setVisibility(View.GONE);
				anonymousImage.setVisibility(View.VISIBLE);
				profileInitial.setVisibility(View.GONE);
			} else if (registrant.data.size() == 0) {
				// For example, askedByName "Ana" with no company shows "Ana". The company view
				// keeps its current text, and the generic anonymous image replaces the photo.
				if (askedByName != null) {
					questionerName.setText(askedByName);
					if (askedByCompany != null) {
						questionerCompany.setText(askedByCompany);
					}
					questionerImage.setVisibility(View.GONE);
					anonymousImage.setVisibility(View.VISIBLE);
				} else {
					questionerName.setVisibility(View.GONE);
					questionerCompany.setVisibility(View.GONE);
					anonymousName.setVisibility(View.VISIBLE);
					anonymousName.setText(ThemeUtils.getText(Constants.ANONYMOUS_LABEL));
					questionerImage.setVisibility(View.GONE);
					anonymousImage.setVisibility(View.VISIBLE);
					profileInitial.setVisibility(View.GONE);
				}
			} else {
				// With an image URL the photo is shown first; the error callback swaps it for
				// initials built from firstname and name.
				if (registrant.has("imageurl")) {
					questionerImage.setVisibility(View.VISIBLE);
					profileInitial.setVisibility(View.GONE);

					final JsonRecord finalRegistrant = registrant;
					final ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {

						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {

							// Image loading can finish after onDestroyView has nulled these views, so a late
							// error callback then does nothing.
							if (questionerImage != null && profileInitial != null) {
								questionerImage.setVisibility(View.GONE);
								profileInitial.setVisibility(View.VISIBLE);
								profileInitial.setText(TextFormatter
										.initial(finalRegistrant.get("firstname"))
										+ TextFormatter
										.initial(finalRegistrant.get("name")));
							}
						}
					};

					ImageLoader.load(
							registrant.get("imageurl"), questionerImage,
							callback);
				} else {
					questionerImage.setVisibility(View.GONE);
					profileInitial.setVisibility(View.VISIBLE);
					profileInitial.setText(TextFormatter.initial(
							registrant.get("firstname"))
							+ TextFormatter.initial(
							registrant.get("name")));
				}

				// The name is built with getOrDefault, so missing parts become empty. With no
				// firstname and name "Lee" the result is " Lee", which trims to non-empty and
				// counts as a name. With both missing the result is " ", which trims to empty and
				// gives the anonymous label.
				String name =
						registrant.getOrDefault("firstname", "")
								+ " "
								+ registrant.getOrDefault("name", "");
				if (name != null) {
					if (name.trim().length() > 0) {
						questionerName.setVisibility(View.VISIBLE);
						questionerCompany.setVisibility(View.VISIBLE);
						questionerName.setText(name);
						anonymousName.setVisibility(View.GONE);
						// A registrant without a company has the name moved into the single
						// centred anonymousName view, and the two-line name and company views are
						// hidden.
						if (registrant.has("company")) {
							questionerCompany.setText(registrant.get("company"));
						} else {
							questionerName.setVisibility(View.GONE);
							questionerCompany.setVisibility(View.GONE);
							anonymousName.setVisibility(View.VISIBLE);
							anonymousName.setText(name);
						}
					} else {
						questionerName.setVisibility(View.GONE);
						questionerCompany.setVisibility(View.GONE);
						anonymousName.setVisibility(View.VISIBLE);
						anonymousName.setText(ThemeUtils.getText(Constants.ANONYMOUS_LABEL));
						questionerImage.setVisibility(View.GONE);
						anonymousImage.setVisibility(View.VISIBLE);
					}
				}
			}
			// The description is decoded before display, then its links are made clickable and
			// coloured blue.
			String description =
					StringUtils.decode(question.get("question_description"));
			questionText.setText(description);
			ButtonUtils.addLinks(questionText, description);
			questionText.setLinkTextColor(Color.BLUE);

			// The speaker section runs only when question_speakerid is non-null. The record is
			// stored in the speaker field so the image callback can read it.
			String speakerId = question.get("question_speakerid");

			if (speakerId != null) {
				speaker = SpeakerDatabase.findFirst("speakers", "id", speakerId);
				//Display Speaker Image in a circular Image
				if (speaker.has("imageurl")) {
					speakerImage.setVisibility(View.VISIBLE);
					speakerInitial.setVisibility(View.GONE);

					final ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {

						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {

							// As for the questioner's image, a late error after onDestroyView does nothing.
							if (speakerImage != null && speakerInitial != null) {
								speakerImage.setVisibility(View.GONE);
								speakerInitial.setVisibility(View.VISIBLE);
								String speakerFullName = StringUtils.fullName(
										speaker.get("firstname"), speaker.get("name"));
								speakerInitial.setText(TextFormatter.initial(speakerFullName));
							}
						}
					};

					ImageLoader.load(
							speaker.get("imageurl"),
							speakerImage, callback);
				} else {
					speakerImage.setVisibility(View.GONE);
					speakerInitial.setVisibility(View.VISIBLE);
					String speakerFullName = StringUtils.fullName(
							speaker.get("firstname"), speaker.get("name"));
					speakerInitial.setText(TextFormatter.initial(speakerFullName));
				}

				// Same layout rule as for the asker: with a company, name and company lines are
				// shown; without one, a centred name. An empty name gives the anonymous label and
				// the placeholder image.
				String speakerFullName = StringUtils.fullName(speaker.get("firstname"),
						speaker.get("name"));
				if (speakerFullName != null) {
					if (speakerFullName.trim().length() > 0) {
						speakerName.setVisibility(View.VISIBLE);
						speakerCompany.setVisibility(View.VISIBLE);
						speakerName.setText(speakerFullName);

						if (speaker.has("company")) {
							speakerCompany.setText(speaker.get("company"));
						} else {
							speakerName.setVisibility(View.GONE);
							speakerCompany.setVisibility(View.GONE);
							speakerNameCenter.setVisibility(View.VISIBLE);
							speakerNameCenter.setText(speakerFullName);
						}
					} else {
						speakerName.setVisibility(View.GONE);
						speakerCompany.setVisibility(View.GONE);
						speakerNameCenter.setVisibility(View.VISIBLE);
						speakerNameCenter.setText(ThemeUtils.getText(Constants.ANONYMOUS_LABEL));
						speakerImage.setImageResource(R.drawable.profile_anonymous);
					}
				}
			}

			// The edit box always starts disabled. Only onCreateOptionsMenu enables it again, for
			// an answering role on an unanswered question.
			answerEdit.setEnabled(false);
			if (answered) {
				answerFromSpeakerLayout.setVisibility(View.VISIBLE);
				questionTypeAnswerLayout.setVisibility(View.GONE);

				// Answered but with no stored answer: the edit area stays, shows the no-answer
				// hint, and loses its key listener so it cannot be typed into. Otherwise the
				// decoded question_answer is shown.
				if (answerText == null) {
					answerFromSpeakerLayout.setVisibility(View.GONE);
					questionTypeAnswerLayout.setVisibility(View.VISIBLE);
					answerEdit.setHint(ThemeUtils.getText(Constants.NO_ANSWER_HINT));
					answerEdit.setEnabled(false);
					answerEdit.setKeyListener(null);
				} else {
					answerView.setText(StringUtils.decode(question.get("question_answer")));
				}
			} else {
				answerFromSpeakerLayout.setVisibility(View.GONE);
				questionTypeAnswerLayout.setVisibility(View.VISIBLE);
				answerEdit.setHint(ThemeUtils.getText(Constants.ANSWER_HINT));
				answerEdit.setContentDescription(ThemeUtils.getText(Constants.ANSWER_HINT));
				// An answering role gets a blank hint. Any other role loses the key listener, so
				// the box cannot take typing even if it is enabled later.
				if (registrantRole.equalsIgnoreCase(Constants.ROLE_ANSWERER)) {
					answerEdit.setHint("");
					answerEdit.setContentDescription("");
				} else {
					answerEdit.setEnabled(false);
					answerEdit.setKeyListener(null);
				}
			}
		}
	}

	/**
	 * Builds the form fields for the answer post, encoding the answer and signing the request with
	 * the session hash. The timestamp is read once so that the hash and the currenttimestamp field
	 * carry the same value.
	 */
	private void submitAnswer(String answer) {
		// call server to set answer to question

		String currentTimeStamp = KeyboardUtils.currentTimestamp();

		List< ParcelableNameValuePair > nameValuePairs =
				new ArrayList< ParcelableNameValuePair >();
		nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
		nameValuePairs.add(new ParcelableNameValuePair("questionid", question
				.get("id")));
		nameValuePairs.add(new ParcelableNameValuePair("answer", StringUtils.encode(answer)));
		nameValuePairs.add(new ParcelableNameValuePair("login", UserSession
				.getLogin(getContext())));
		nameValuePairs.add(new ParcelableNameValuePair("hashversion", "2"));
		nameValuePairs.add(new ParcelableNameValuePair("hash", UserSession.getHash(
				getContext(), currentTimeStamp)));
		nameValuePairs.add(new ParcelableNameValuePair("currenttimestamp",
				currentTimeStamp));

		QuestionRequestObject requestObject =
				new QuestionRequestObject(nameValuePairs,true);

		AsyncInputOperations asyncInputOperationsForUpdateQuestion =
				new AsyncInputOperations(100014,
						requestObject);

		Bundle paramsQuestion = new Bundle();
		paramsQuestion.putParcelable("addQuestionRequestObject", asyncInputOperationsForUpdateQuestion);
		// restartLoader replaces any earlier submit loader with one built from these arguments, so
		// each tap sends the current text. forceLoad starts the load immediately.
		Loader< Object > loader =
				getActivity().getSupportLoaderManager().restartLoader(
						100014, paramsQuestion, this);

		loader.forceLoad();
	}

	/**
	 * Requests the question by qId, together with the event id, the device udid and the view type.
	 */
	private void fetchQuestion(String questionId) {
		List< ParcelableNameValuePair > nameValuePairs =
				new ArrayList< ParcelableNameValuePair >();
		nameValuePairs.add(new ParcelableNameValuePair("qId", questionId));
		nameValuePairs.add(new ParcelableNameValuePair("eventid", eventId));
		nameValuePairs.add(new ParcelableNameValuePair("udid", DeviceIds
				.getUdid(getContext())));
		nameValuePairs.add(new ParcelableNameValuePair("viewtype", Constants.VIEW_TYPE));

		QuestionRequestObject requestObject =
				new QuestionRequestObject(nameValuePairs,false);

		AsyncInputOperations asyncInputOperationsForQuestion =
				new AsyncInputOperations(10033,
						requestObject);

		Bundle paramsQuestion = new Bundle();
		paramsQuestion.putParcelable("addQuestionRequestObject", asyncInputOperationsForQuestion);

		Loader< Object > loader =
				getActivity().getSupportLoaderManager().getLoader(
						10033);

		// When loader 10033 already exists it is restarted so the new arguments take effect;
		// otherwise it is created. In both cases forceLoad starts the request.
		if (loader != null) {
			loader =
					getActivity().getSupportLoaderManager().restartLoader(
							10033, paramsQuestion, this);
		} else {
			loader =
					getActivity().getSupportLoaderManager().initLoader(
							10033, paramsQuestion, this);
		}
		loader.forceLoad();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Records a screen view keyed by the question id once the activity exists.
		String attributes = ScreenTracker.create("102", "detail", questionId);
		ScreenTracker.track(this, attributes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the submit item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 9012 is the one onOptionsItemSelected matches. The item starts hidden and
		// becomes visible, with the edit box enabled, only for an unanswered question and an
		// answering role. This relies on showQuestion having already lowered the role where needed
		// and on answerEdit being bound.
		answerMenuItem = menu.add(Menu.NONE, 9012, Menu.NONE,
				ThemeUtils.getText(Constants.ACTION_SUBMIT));
		answerMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		answerMenuItem.setVisible(false);
		if (answered) {
			answerMenuItem.setVisible(false);
		} else {
			if (registrantRole.equalsIgnoreCase(Constants.ROLE_ANSWERER)) {
				answerMenuItem.setVisible(true);
				answerEdit.setEnabled(true);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated with no parent, so the container is not used here.
		rootView = inflater.inflate(R.layout.fragment_answer, null);
		Bundle bundle = getArguments();

		questionId = bundle.getString("questionid");
		eventId = bundle.getString("eventid");
		registrantRole = bundle.getString("registrant_role");
		question = SpeakerDatabase.findFirst("question", "id", questionId);
		fromNotification = bundle.getBoolean("FROM_NOIFICATION");

		if (question != null) {
			String isAnswered = question.get("question_isanswered");
			answerText = question.get("question_answer");
			// answered changes only when the field is present; a missing field leaves it false.
			if (isAnswered != null) {
				answered = !isAnswered.equalsIgnoreCase("0");
			}
		}
		bindViews(rootView);
		// Opened from a notification, unanswered and online: the question is fetched first, and
		// showQuestion runs later in onLoadFinished, so the views stay empty until then. In every
		// other case the stored record is rendered at once.
		if (!answered && fromNotification && Network.isConnected()) {
			fetchQuestion(questionId);
		} else {
			showQuestion();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears every view reference. The image callbacks check for these nulls.
		anonymousImage=null;
		answerEdit=null;
		answerFromSpeakerLayout=null;
		questionTypeAnswerLayout=null;
		questionerImage=null;
		speakerImage=null;
		answerMenuItem=null;
		speakerNameCenter=null;
		answerView=null;
		questionerCompany=null;
		questionerName=null;
		speakerCompany=null;
		speakerName=null;
		questionText=null;
		profileInitial=null;
		speakerInitial=null;
		rootView=null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == 9012) {
			// While a submit is pending, taps on the item are ignored.
			if (!submitting) {
				// submit answer
				if (Network.isConnected(getActivity())) {
					// The text is trimmed, so input made only of whitespace counts as empty and
					// shows the empty-answer snackbar instead of being sent.
					String str = answerEdit.getText().toString().trim();
					if (str.length() > 0) {
						submitting = true;
						submitAnswer(str);
					} else {
						Snackbar.make(rootView, Constants.EMPTY_ANSWER_MESSAGE,
								Snackbar.LENGTH_LONG).show();
					}
				} else {
					Snackbar.make(rootView,
							ThemeUtils.getText(Constants.ERROR_NO_CONNECTION),
							Snackbar.LENGTH_LONG).show();
				}
			}
		}

		// The superclass result is returned whether or not the item was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader< Object > onCreateLoader(int id, Bundle args) {
		// Both request methods store their request under "addQuestionRequestObject". Null
		// arguments give a null input, and both ids build the same loader type; the id matters
		// only in onLoadFinished.
		AsyncInputOperations input = null;
		if (args != null) {
			input =
					(AsyncInputOperations) args.getParcelable("addQuestionRequestObject");
		}

		return new QuestionLoader< Object >(getActivity(), new ApiRequestClient(getActivity()),
				input);
	}

	@Override
	public void onLoadFinished(Loader< Object > loader, Object object) {
		int id = loader.getId();
		switch (id) {
			// A non-null result serves only as a success signal: the question is read again from
			// the database and its answered state refreshed. The screen is then re-rendered and
			// the menu rebuilt.
			case 10033:
				if (object != null) {
					question =
							SpeakerDatabase.findFirst("question", "id", questionId);
					if (question != null) {
						String isAnswered = question.get("question_isanswered");
						answerText = question.get("question_answer");
						if (isAnswered != null) {
							answered = !isAnswered.equalsIgnoreCase("0");
						}
					}
				}
				// After a null result, the earlier state is kept, and the database is read again
				// only if question is still null.
				if (question == null) {
					question =
							SpeakerDatabase.findFirst("question", "id", questionId);
				}
				showQuestion();
				// The menu may have been built before the fetch ended; built again, it follows the role
				// and answered state read here.
				getActivity().invalidateOptionsMenu();

				break;

			case 100014:
				// A JsonRecord counts only when its id matches the current question ignoring case;
				// for a different id nothing changes. A question_isanswered value of "1" confirms
				// and posts message 2, and any other value clears submitting. A String result is
				// shown as the message and also clears submitting.
				if (object != null) {
					if (object instanceof JsonRecord) {
						JsonRecord questionRecord = (JsonRecord) object;
						if (questionRecord.get("id") != null
								&& questionRecord.get("id").equalsIgnoreCase(
								question.get("id"))) {
							if (questionRecord.get("question_isanswered")
									.equalsIgnoreCase("1")) {
								Snackbar.make(rootView,
										ThemeUtils.getText(Constants.ANSWER_SENT_LABEL),
										Snackbar.LENGTH_LONG).show();

								handler.sendEmptyMessage(2);
							} else {
								submitting = false;
							}
						}
					} else if (object instanceof String) {
						Snackbar.make(rootView, (String) object,
								Snackbar.LENGTH_LONG).show();
						submitting = false;
					}
				}
				break;
		}
	}

	/**
	 * No loader result is kept in a field, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader< Object > loader) {
	}

}
