/*
 * Robolectric tests drive the screen for asking a question inside TCActivity. Each test opens it
 * through Screens.open with extras given as name, value pairs, types into its fields and taps the
 * submit menu item. It then checks either the texts shown or the question the server last
 * received, read through QuestionsHandler.last(). A submit that goes through is recognised by the
 * activity finishing; a refused one shows a message and leaves the activity open. Screens.sync
 * runs before every test, so the server is started and the sample event loaded into the app's
 * database first.
 */
package app.question;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Constants;
import com.melvovio.app1105300000937.R;
import com.melvovio.stubs.QuestionsHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static app.question.Screens.open;
import static app.question.Screens.tap;
import static app.question.Screens.texts;
import static app.question.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddQuestionFragmentTest {

    /**
     * Menu item id that tap passes to clickMenuItem as this screen's submit action.
     */
    private static final int SUBMIT = 9000;

    /**
     * Sets the text directly on the EditText with the given id; no key events are sent.
     */
    private static void type(TCActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Before
    public void setUp() throws Exception {
        // Starts the server at the app's server_url and loads the sample event before each test.
        Screens.sync();
    }

    @Test
    public void asksAQuestion() throws Exception {
        TCActivity activity = open("AddQuestionFragment", "r10", "eventid", "1105", "sessionid", "701");
        // waitFor idles the main looper every 10 ms until the text shows, and fails after ten
        // seconds; session 701 opens with Any speaker chosen.
        waitFor(() -> texts(activity).contains("Any speaker"));
        // texts puts each visible TextView's text on its own line, so this matches a speaker's
        // name view followed directly by its company view.
        assertTrue(texts(activity).contains("Jonas Rossi\nGlobex"));
        // The tags, the plus signs, the percent sign and the ampersand test how the text survives
        // being sent and fetched back on the answer screen below.
        type(activity, R.id.tv_question, "Is C++ or <b>Java+Kotlin</b> 10%faster & why?");
        tap(activity, SUBMIT);
        waitFor(activity::isFinishing);
        JSONObject stored = QuestionsHandler.last();
        assertEquals("r10", stored.getString("question_registrantid"));
        assertEquals("701", stored.getString("question_sessionid"));
        // The registrant and session 701 are sent, but with Any speaker still chosen no speaker id
        // is.
        assertFalse("the placeholder is no speaker", stored.has("question_speakerid"));
        // the answer screen, fetching it from the server, shows it as typed
        TCActivity answer = open("AnswerFragment", null, "eventid", "1105", "questionid", stored.getString("id"),
                "registrant_role", Constants.ROLE_VIEWER, "FROM_NOIFICATION", true);
        // The b tags are gone from the shown text, while C++, the plus, the percent sign and the
        // ampersand come back as typed.
        waitFor(() -> texts(answer).contains("Is C++ or Java+Kotlin 10%faster & why?"));
    }

    @Test
    public void speakerChoice() throws Exception {
        TCActivity fixed = open("AddQuestionFragment", "r10", "eventid", "1105", "speakerid", "sp2");
        assertTrue(texts(fixed).contains("Vera Meyer"));
        // A speaker given in the extras is fixed, so the arrow that opens the choice is hidden.
        assertEquals(View.GONE, fixed.findViewById(R.id.iv_arrow_down).getVisibility());

        TCActivity single = open("AddQuestionFragment", "r10", "eventid", "1105", "sessionid", "702");
        waitFor(() -> texts(single).contains("Tara Peters"));
        // Session 702 yields a single speaker, shown without the arrow.
        assertEquals(View.GONE, single.findViewById(R.id.iv_arrow_down).getVisibility());

        TCActivity several = open("AddQuestionFragment", "r10", "eventid", "1105", "sessionid", "701");
        waitFor(() -> texts(several).contains("Any speaker"));
        several.findViewById(R.id.iv_arrow_down).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycle_view_speakers);
        // Without a measure and layout the RecyclerView creates no child views, and getChildAt
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        assertEquals(3, list.getAdapter().getItemCount());
        // The third row picks Umar Ueda, whose id sp1 is what the submit below must send.
        list.getChildAt(2).performClick();
        assertTrue(texts(several).contains("Umar Ueda"));
        assertFalse(dialog.isShowing());
        type(several, R.id.tv_question, "Any demo?");
        tap(several, SUBMIT);
        waitFor(several::isFinishing);
        assertEquals("sp1", QuestionsHandler.last().getString("question_speakerid"));

        // a new view of the screen (as back from the back stack) gets the loaded speakers as they came
        TCActivity again = open("AddQuestionFragment", "r10", "eventid", "1105", "sessionid", "701");
        waitFor(() -> texts(again).contains("Any speaker"));
        // Detaching and attaching with commitNow rebuilds the fragment's view on the same fragment
        // instance; the dialog must still list all three rows afterwards.
        again.getSupportFragmentManager().beginTransaction().detach(again.getFragment()).commitNow();
        again.getSupportFragmentManager().beginTransaction().attach(again.getFragment()).commitNow();
        again.findViewById(R.id.iv_arrow_down).performClick();
        assertEquals(3, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycle_view_speakers)).getAdapter().getItemCount());
    }

    @Test
    public void requiredFieldsUnlessAnonymous() throws Exception {
        TCActivity activity = open("AddQuestionFragment", null, "eventid", "1105", "anonymous", true);
        tap(activity, SUBMIT);
        // The trailing newline from texts makes this match the whole text of one view, not just
        // the start of a longer message.
        assertTrue(texts(activity).contains("Please enter your name and company\n"));
        type(activity, R.id.et_name_attendee, "Max");
        tap(activity, SUBMIT);
        assertTrue(texts(activity).contains("Please enter your company"));

        ImageView checkbox = activity.findViewById(R.id.image_button_checked_anonymous);
        // Ticking anonymous makes name and company optional, so the next refusal is about the
        // missing question.
        checkbox.performClick();
        // getCreatedFromResId confirms that the checkbox now shows the checked drawable resource.
        assertEquals(R.drawable.checkbox_checked, shadowOf(checkbox.getDrawable()).getCreatedFromResId());
        assertTrue(texts(activity).contains("Name (optional)"));
        tap(activity, SUBMIT);
        assertTrue(texts(activity).contains("Please type a question"));
        type(activity, R.id.tv_question, "Is there a recording?");
        tap(activity, SUBMIT);
        waitFor(activity::isFinishing);
        JSONObject stored = QuestionsHandler.last();
        // The question is sent as anonymous, and the name Max typed earlier is left out of the
        // request.
        assertEquals("1", stored.getString("question_anonymous"));
        assertFalse(stored.has("question_askedbyname"));
    }

    @Test
    public void serverErrorShowsAndSubmitWorksAgain() throws Exception {
        // The server rejects event 999 and replies with Unknown event.
        TCActivity activity = open("AddQuestionFragment", "r10", "eventid", "999");
        type(activity, R.id.tv_question, "Anyone here?");
        tap(activity, SUBMIT);
        waitFor(() -> texts(activity).contains("Unknown event"));
        // After the error the screen stays open and still validates: a question of a single space
        // is refused as empty.
        assertFalse(activity.isFinishing());
        type(activity, R.id.tv_question, " ");
        tap(activity, SUBMIT);
        assertTrue(texts(activity).contains("Please type a question"));
    }
}
