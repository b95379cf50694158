/*
 * Robolectric tests of the answer screen, opened in TCActivity on a question of the sample event,
 * with a registrant and a role passed as extras. The tests check who gets Submit and an editable
 * answer field: the answerer role on its own question does, while another answerer or a viewer
 * does not. They also check how the asker and speaker are shown, and how a submitted answer
 * reaches the server through QuestionsHandler and shows on reopening. Other tests cover a server
 * error that leaves the screen usable, and a question opened from a notification being fetched and
 * stored locally. Screens.sync runs before each test.
 */
package app.question;

import android.view.View;
import android.widget.EditText;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Constants;
import com.melvovio.app1105300000937.R;
import com.melvovio.stubs.QuestionsHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import database.SpeakerDatabase;

import static app.question.Screens.open;
import static app.question.Screens.tap;
import static app.question.Screens.texts;
import static app.question.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnswerFragmentTest {

    /**
     * Submit menu item id on this screen, tapped through Screens.tap.
     */
    private static final int SUBMIT = 9012;

    /**
     * Opens the answer screen on event 1105 for questionId, signed in as registrant (null signs
     * out), with role passed as registrant_role.
     */
    private static TCActivity openQuestion(String questionId, String registrant, String role) throws Exception {
        return open("AnswerFragment", registrant, "eventid", "1105", "questionid", questionId, "registrant_role", role);
    }

    @Before
    public void setUp() throws Exception {
        Screens.sync();
    }

    @Test
    public void speakerAnswers() throws Exception {
        TCActivity activity = openQuestion("q1", "r21", Constants.ROLE_ANSWERER);
        String shown = texts(activity);
        // Lines in order: the asker's name and company, the question, then the speaker's name and
        // company. The first argument prints the whole screen if the check fails.
        assertTrue(shown, shown.contains("Clara Vos\nInitech\nWhat will change in the next release?\nUmar Ueda\nAcme\n"));
        assertTrue(shown.contains("Submit"));
        EditText answer = activity.findViewById(R.id.edit_text_answer);
        assertTrue(answer.isEnabled());
        answer.setText("Faster & smaller");
        tap(activity, SUBMIT);
        waitFor(activity::isFinishing);
        assertTrue(texts(activity).contains("Answer sent"));
        JSONObject stored = QuestionsHandler.last();
        // The server records the question as answered with the value "1".
        assertEquals("1", stored.getString("question_isanswered"));

        TCActivity reopened = openQuestion("q1", "r21", Constants.ROLE_ANSWERER);
        shown = texts(reopened);
        assertTrue(shown, shown.contains("Faster & smaller"));
        // Once answered, the same speaker sees the answer text and no Submit.
        assertFalse(shown.contains("Submit"));
    }

    @Test
    public void onlyTheQuestionsSpeakerAnswers() throws Exception {
        // r22 also has the answerer role, but q1 is not theirs.
        TCActivity other = openQuestion("q1", "r22", Constants.ROLE_ANSWERER);
        assertFalse(texts(other).contains("Submit"));
        EditText answer = other.findViewById(R.id.edit_text_answer);
        assertFalse(answer.isEnabled());
        // A null key listener leaves the field unable to take typed text.
        assertNull(answer.getKeyListener());

        TCActivity viewer = openQuestion("q1", "r21", Constants.ROLE_VIEWER);
        assertFalse(texts(viewer).contains("Submit"));
        // r21, who can answer q1 as an answerer, gets no Submit as a viewer.
        assertNull(((EditText) viewer.findViewById(R.id.edit_text_answer)).getKeyListener());
    }

    @Test
    public void askerShownOrAnonymous() throws Exception {
        TCActivity anonymous = openQuestion("q2", null, Constants.ROLE_VIEWER);
        // For an anonymous asker the Anonymous label and its icon take the place of name and
        // company.
        assertTrue(texts(anonymous).startsWith("Anonymous\nIs the keynote recorded?"));
        assertEquals(View.VISIBLE, anonymous.findViewById(R.id.image_view_anonymous).getVisibility());

        TCActivity typed = openQuestion("q4", null, Constants.ROLE_VIEWER);
        assertTrue(texts(typed).startsWith("Max Field\nUmbrella\n"));

        // r4 has no company: the name shows alone; the answered question shows its answer
        TCActivity answered = openQuestion("q3", null, Constants.ROLE_VIEWER);
        String shown = texts(answered);
        assertTrue(shown, shown.startsWith("David Novak\nAre the slides available?\n"));
        // The answer appears directly after the speaker's name.
        assertTrue(shown, shown.contains("Tara Peters\nYes, the slides are online.\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded for real
    public void aSpeakerPictureFailingAfterTheScreenClosedChangesNothing() throws Exception {
        // a picture address that is no picture, answered only once the screen is gone
        SpeakerDatabase.get().execSQL("UPDATE speakers SET imageurl = ? WHERE id = 'sp1'", new Object[]{"question/get"});
        // The screen is opened and its fragment removed with commitNow while this thread holds the
        // QuestionsHandler class lock, so the fragment is already gone when the picture's reply
        // comes.
        synchronized (QuestionsHandler.class) {
            TCActivity activity = openQuestion("q4", null, Constants.ROLE_VIEWER);
            activity.getSupportFragmentManager().beginTransaction().remove(activity.getFragment()).commitNow();
        }
        long end = System.currentTimeMillis() + 1000;
        // Idles the main looper for about a second so the late reply and its failed decode run;
        // the test passes as long as nothing throws.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Asks a question on the server through the app's client; its id. */
    private static String askOnServer(TCActivity activity) throws Exception {
        new ApiRequestClient(activity).post("question/new", Map.of("eventid", "1105", "description", "Any news?"));
        return QuestionsHandler.last().getString("id");
    }

    @Test
    public void answerRepliesAndErrors() throws Exception {
        TCActivity activity = openQuestion("q2", "r22", Constants.ROLE_ANSWERER);
        tap(activity, SUBMIT);
        assertTrue(texts(activity).contains(Constants.EMPTY_ANSWER_MESSAGE));

        // A question the server does not hold yet: its error shows and submit works again
        String next = "q" + (Integer.parseInt(askOnServer(activity).substring(1)) + 1);
        // askOnServer returns the new question's id, for example q7, so next is q8, the id the
        // server gives the following question. Renaming the local q2 to next opens a question the
        // server does not hold yet.
        SpeakerDatabase.get().execSQL("UPDATE question SET id = ? WHERE id = 'q2'", new Object[]{next});
        TCActivity unknown = openQuestion(next, "r22", Constants.ROLE_ANSWERER);
        ((EditText) unknown.findViewById(R.id.edit_text_answer)).setText("Yes");
        tap(unknown, SUBMIT);
        waitFor(() -> texts(unknown).contains("No such question"));
        // The server's error is shown and the screen stays open.
        assertFalse(unknown.isFinishing());
        ((EditText) unknown.findViewById(R.id.edit_text_answer)).setText("");
        tap(unknown, SUBMIT);
        // After the error an empty answer is refused at once, which shows that submit works again.
        assertTrue(texts(unknown).contains(Constants.EMPTY_ANSWER_MESSAGE));

        // once the server holds it, the retry sends the new text
        assertEquals(next, askOnServer(unknown));
        ((EditText) unknown.findViewById(R.id.edit_text_answer)).setText("Recorded, yes");
        tap(unknown, SUBMIT);
        waitFor(unknown::isFinishing);
        // The stored answer is form-encoded: the comma becomes %2C and the space becomes +.
        assertEquals("Recorded%2C+yes", QuestionsHandler.last().getString("question_answer"));
    }

    @Test
    public void openedFromANotificationFetchesTheQuestion() throws Exception {
        TCActivity activity;
        synchronized (QuestionsHandler.class) { // the server answers once the menu is built
            activity = open("AnswerFragment", "r21", "eventid", "1105", "questionid", "q5",
                    "registrant_role", Constants.ROLE_ANSWERER, "FROM_NOIFICATION", true);
            // The menu with Submit is built while the server's reply is still held back.
            waitFor(() -> texts(activity).contains("Submit"));
        }
        // Once the lock is released, the fetched question fills the screen.
        waitFor(() -> texts(activity).contains("Will there be a follow-up session?"));
        assertTrue(texts(activity).contains("Ben Quist"));
        // The fetched question is saved to the local question table together with its speaker.
        assertEquals("sp1", SpeakerDatabase.findFirst("question", "id", "q5").get("question_speakerid"));
        assertTrue(((EditText) activity.findViewById(R.id.edit_text_answer)).isEnabled());
    }
}
