/*
 * Drives server questions end to end. The backend state holds a question for the demo user, and
 * logging in makes the app post a notification tagged with the question's token. open() builds the
 * answer screen from that notification's content intent, and tapRow() returns the form dialog
 * whose items are the accepted submit controls. Clicking an item sends the answer, which the tests
 * read back from the state's advertismentResponses. ask() replaces the held questions, so it has
 * to run before open() logs in.
 */
package dk.prirevel.danalock.gcmmessages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.models.Advertisment;
import dk.prirevel.danalock.utils.NotificationsHandler;
import stubs.backend.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server questions (J34): from a reply to the notification, the answer screen and back to the server. */
public class AdvertismentTest extends AppHarness {

    @Test
    public void questionInAReplyIsAnsweredThroughItsNotification() throws Exception {
        // adv-demo-1 is the question the backend state already holds without ask(); after it is
        // answered the user's list is expected to be empty.
        PresentAdvertismentsActivity screen = open("adv-demo-1");

        AlertDialog dialog = tapRow(screen);
        assertNull("tapping the question dismisses its notification", question("adv-demo-1"));
        assertEquals("Lock updates", shadowOf(dialog).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"Yes", "No"}, shadowOf(dialog).getItems());

        // Item 0 is the first submit control; the answer maps its id to "value", the body sent
        // when the control has no value of its own (compare controlValueIsSentAsTheAnswer, where
        // value '3' is sent).
        shadowOf(dialog).clickOnItem(0);
        // The screen finishes once the answer is accepted; the checks that follow confirm that the
        // server, the local pending store and the notification have all dropped the question.
        waitFor(screen::isFinishing);
        State.AdvertismentResponse answer = state().advertismentResponses.get(0);
        assertEquals("adv-demo-1", answer.token);
        assertEquals("{\"ok\":\"value\"}", answer.response);
        assertTrue(state().users.get(USER).advertisments.isEmpty());
        assertTrue(AdvertismentHandler.getPendingAdvertisments(app).isEmpty());
        assertNull(question("adv-demo-1"));
    }

    @Test
    public void answerThatCannotReachTheServerShowsTheError() throws Exception {
        PresentAdvertismentsActivity screen = open("adv-demo-1");
        AlertDialog dialog = tapRow(screen);
        // The server is stopped after the dialog is shown but before the click, so only the answer
        // request fails and the error dialog must carry the network error text.
        server.stop();

        shadowOf(dialog).clickOnItem(0);
        waitFor(() -> screen.getString(R.string.network_error_text).equals(latestDialogMessage()));
    }

    @Test
    public void onlyOkCancelAndShadowSubmitsBecomeChoices() throws Exception {
        // Of the four controls only ok and shadow become items: 'later' is a submit whose id is
        // not ok, cancel or shadow, and 'password' is no submit, so the dialog lists Yes and Hide
        // in form order.
        ask("{token:'q2',body:'Pick',timestamp:1,controls:[],forms:[{header:'H',controls:["
                + "{type:'submit',id:'ok',caption:'Yes'},{type:'submit',id:'later',caption:'Later'},"
                + "{type:'password',id:'password',caption:'Code'},{type:'submit',id:'shadow',caption:'Hide'}]}]}");
        AlertDialog dialog = tapRow(open("q2"));
        assertArrayEquals(new CharSequence[]{"Yes", "Hide"}, shadowOf(dialog).getItems());

        // Index 1 is Hide, so the response is keyed by the shadow id even though that control was
        // fourth in the form's list.
        shadowOf(dialog).clickOnItem(1);
        waitFor(() -> !state().advertismentResponses.isEmpty());
        assertEquals("{\"shadow\":\"value\"}", state().advertismentResponses.get(0).response);
    }

    @Test
    public void postTextIsShownAfterTheAnswerAndReloadsKeys() throws Exception {
        // A posttext on the chosen control makes the app show that text in a dialog after the
        // answer instead of finishing at once.
        ask("{token:'q3',body:'Update?',timestamp:1,controls:[],forms:[{header:'H',controls:["
                + "{type:'submit',id:'ok',caption:'Yes',posttext:'Your keys will be updated'}]}]}");
        PresentAdvertismentsActivity screen = open("q3");
        shadowOf(tapRow(screen)).clickOnItem(0);
        waitFor(() -> "Your keys will be updated".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(!screen.isFinishing());

        // Confirming the posttext dialog finishes the screen and broadcasts the reload-keys
        // action, which is checked as the last broadcast sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("extra_reload_keys", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void controlValueIsSentAsTheAnswer() throws Exception {
        // With value '3' that value replaces the default "value" in the body; the empty options
        // object is accepted.
        ask("{token:'q4',body:'Level?',timestamp:1,controls:[],forms:[{header:'H',controls:["
                + "{type:'submit',id:'ok',caption:'High',value:'3',options:{}}]}]}");
        PresentAdvertismentsActivity screen = open("q4");
        shadowOf(tapRow(screen)).clickOnItem(0);
        waitFor(screen::isFinishing);
        assertEquals("{\"ok\":\"3\"}", state().advertismentResponses.get(0).response);
    }

    @Test
    public void eachFormOfATwoFormQuestionCanBeAnswered() throws Exception {
        // Each form gets its own dialog from the single row, A first and B on top, so tapRow
        // returns form B's dialog.
        ask("{token:'q6',body:'Two',timestamp:1,controls:[],forms:[{header:'A',controls:[{type:'submit',id:'ok',caption:'Yes'}]},"
                + "{header:'B',controls:[{type:'submit',id:'cancel',caption:'No'}]}]}");
        PresentAdvertismentsActivity screen = open("q6");
        AlertDialog second = tapRow(screen);
        List<Dialog> shown = ShadowDialog.getShownDialogs();

        shadowOf(second).clickOnItem(0);
        waitFor(screen::isFinishing);
        // Form A's dialog, still in the shown list, is clicked after the screen finishes; the
        // first recorded response must still be form B's cancel answer.
        shadowOf((AlertDialog) shown.get(shown.size() - 2)).clickOnItem(0);
        idle();
        assertEquals("{\"cancel\":\"value\"}", state().advertismentResponses.get(0).response);
    }

    @Test
    public void storedQuestionKeepsItsFormsAndControls() {
        // Two forms whose controls carry posttext, value and options check that the stored copy
        // keeps every nested field, not only the token and body.
        String json = "{\"token\":\"q5\",\"body\":\"B\",\"timestamp\":7,\"controls\":[],\"forms\":["
                + "{\"header\":\"H1\",\"controls\":[{\"type\":\"submit\",\"id\":\"ok\",\"caption\":\"C\",\"posttext\":\"P\"}]},"
                + "{\"header\":\"H2\",\"controls\":[{\"type\":\"submit\",\"id\":\"ok\",\"caption\":\"D\",\"value\":\"v\",\"options\":{\"a\":\"1\"}}]}]}";
        // handleAdvertisments stores the question locally; getPendingAdvertisments then reads it
        // back from that store.
        new AdvertismentHandler(app).handleAdvertisments(Collections.singletonList(new Advertisment("q5", json)));

        Advertisment stored = AdvertismentHandler.getPendingAdvertisments(app).get(0);
        assertEquals("q5", stored.getToken());
        assertEquals(7, stored.getTimestamp());
        assertEquals("H2", stored.getForms().get(1).getHeader());
        assertEquals("P", stored.getForms().get(0).getControls().get(0).getPosttext());
        Advertisment.Control valued = stored.getForms().get(1).getControls().get(0);
        assertEquals("v", valued.getValue());
        assertEquals("1", valued.getOptions().get("a"));
    }

    @Test
    public void aSingleFormObjectBecomesTheOnlyForm() {
        // A forms value that is a single object rather than an array is parsed as a one-element
        // list.
        Advertisment single = new Advertisment("q6",
                "{\"token\":\"q6\",\"body\":\"B\",\"timestamp\":7,\"controls\":[],\"forms\":{\"header\":\"H\",\"controls\":[]}}");
        assertEquals("H", single.getForms().get(0).getHeader());
        assertEquals(7, single.getTimestamp());
    }

    /** Replaces the server's questions for the demo user by this one. */
    private void ask(String question) {
        // The list is the one held in the backend state, so clearing and adding here changes what
        // the server returns on the next fetch.
        List<com.google.gson.JsonObject> held = state().users.get(USER).advertisments;
        held.clear();
        // JsonParser.parse is lenient, so the single-quoted, unquoted-key JSON the tests write is
        // accepted.
        held.add(new JsonParser().parse(question).getAsJsonObject());
    }

    private Notification question(String token) {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Question notifications share one id and are told apart by the token used as tag.
        return nm.getNotification(token, NotificationsHandler.ADVERTISMENT_NOTIFICATION_ID);
    }

    /** Logs in; once the question's notification shows, taps it: the screen its content intent names. */
    private PresentAdvertismentsActivity open(String token) throws Exception {
        logIn(USER, PASSWORD);
        waitFor(() -> question(token) != null);
        // The screen is started from the intent saved in the notification's PendingIntent, as a
        // tap on the notification would start it.
        Intent open = shadowOf(question(token).contentIntent).getSavedIntent();
        assertEquals(PresentAdvertismentsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(PresentAdvertismentsActivity.class, open).setup().get();
    }

    /** Taps the first question row (after the screen's empty header line); returns the form dialog. */
    private AlertDialog tapRow(PresentAdvertismentsActivity screen) {
        // The casts require the content view's first child to be a ViewGroup of rows; another
        // layout throws ClassCastException here.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        rows.getChildAt(1).performClick();
        // The latest shown AlertDialog must exist, so a tap that opens nothing fails at this
        // point.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }
}
