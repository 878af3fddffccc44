/*
 * Exercises sharing a lock from the owner's side against the backend stub. It covers the lock's
 * user list, guest and owner invitations by user name, by SMS or by a shared text, editing a
 * guest's weekdays and hours, and refusals. Tests seed links straight into the backend state and
 * log in. They open EditUserActivity with the lock's alias and MAC, then reach ShareLockActivity
 * from its create buttons. Date and time fields are filled through the picker dialogs the fields
 * open. Results are checked in the recorded invitations and links, in the intents started, or in
 * the keys the guest fetches afterwards.
 */
package dk.prirevel.danalock.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a lock: the lock's user list (EditUserActivity) and invitations (ShareLockActivity). */
public class SharingTest extends AppHarness {

    /**
     * MAC of the owner's second lock, used where the guest must already hold a key of a lock other
     * than FRONT.
     */
    private static final String BACK = "C8:01:00:00:00:02";
    /**
     * User name of the second account; links are seeded and looked up under this lower-case name.
     */
    private static final String GUEST = "guest";

    @Test
    public void ownerSharesWithARecurringGuestWhoGetsTheKeyWithItsHours() throws Exception {
        logIn(USER, PASSWORD);
        EditUserActivity users = users(FRONT);
        // Before any sharing the lock's user list holds a single row.
        waitFor(() -> list(users).getAdapter().getCount() == 1);
        users.findViewById(R.id.createGuest).performClick();
        ShareLockActivity share = startNext(users, ShareLockActivity.class);

        ((View) share.findViewById(R.id.imgViewUnderlineRecurrent).getParent()).performClick();
        share.findViewById(R.id.checkBoxMonday).performClick();
        share.findViewById(R.id.checkBoxWednesday).performClick();
        // Both daily times go through the time picker the field opens; see pickTime.
        pickTime((EditText) share.findViewById(R.id.editTextFrom2), 8, 0);
        pickTime((EditText) share.findViewById(R.id.editTextTo2), 17, 30);
        clickText(share, R.string.label_share_invite_by_user);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText(GUEST);
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The name dialog is replaced once the server has answered, and the new dialog's title
        // must say the user was invited.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != name);
        assertEquals(share.getString(R.string.user_invited), title(ShadowAlertDialog.getLatestAlertDialog()));

        logIn(GUEST, "guest1234");
        fetchKeys();
        // Known keys are looked up by the lower-case MAC.
        PLCIR key = KeyManager.getInstance().getKnownKey(FRONT.toLowerCase(), app);
        // The guest cannot pass the key on. Its link carries the weekdays as short names, each
        // followed by a space, and the hours as zero-padded HH:mm.
        assertEquals(0, key.getCan_share());
        assertEquals("mon wed ", key.getLink().weekdays);
        assertEquals("08:00", key.getLink().dailystart);
        assertEquals("17:30", key.getLink().dailyend);
    }

    @Test
    public void ownerRemovesAGuestFromTheLocksUsers() throws Exception {
        guestHasKey(FRONT);
        logIn(USER, PASSWORD);
        EditUserActivity users = users(FRONT);
        ListView list = list(users);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // getView builds the row at position 1, the guest's row after the first, straight from the
        // adapter, so its buttons can be clicked without laying out the list.
        View guestRow = list.getAdapter().getView(1, null, list);
        assertEquals("Guest User", ((TextView) guestRow.findViewById(R.id.textViewCallName)).getText().toString());

        guestRow.findViewById(R.id.imageButtonDeleteUser).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete goes through the server, so the test waits for the list to shrink back to one
        // row.
        waitFor(() -> list.getAdapter().getCount() == 1);

        assertNull(state().findLink(GUEST, FRONT));
        // The row that remains shows no delete button.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.imageButtonDeleteUser).getVisibility());
    }

    @Test
    public void smsInvitationOfATemporaryGuestHandsTheServersTextToTheSmsApp() throws Exception {
        logIn(USER, PASSWORD);
        ShareLockActivity share = invite(FRONT, EditUserActivity.INVITE_GUEST_USER);
        ((View) share.findViewById(R.id.imgViewUnderlineTemporary).getParent()).performClick();
        // From is 10:00 one day ahead and to is 12:00 three days ahead, so from comes first.
        Calendar from = at(1, 10, 0);
        Calendar to = at(3, 12, 0);
        pickDateAndTime((EditText) share.findViewById(R.id.editTextFrom), from);
        pickDateAndTime((EditText) share.findViewById(R.id.editTextTo), to);

        clickText(share, R.string.label_share_invite_by_sms);
        waitFor(share::isFinishing);

        State.Invitation inv = state().invitations.get(0);
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The SMS body must contain the invitation code the server created.
        assertTrue(sms.getStringExtra("sms_body").contains(inv.code));
        // A temporary guest invitation is recorded with type shadow.
        assertEquals("shadow", inv.type);
        // The stored start and end are in seconds, while Calendar gives milliseconds. Both are cut
        // to whole minutes by integer division because at() keeps the current seconds. For
        // example, 1,700,000,010,500 ms / 60000 gives 28,333,333, the same as 1,700,000,010 s /
        // 60.
        assertEquals(from.getTimeInMillis() / 60000, inv.start / 60);
        assertEquals(to.getTimeInMillis() / 60000, inv.end / 60);
    }

    @Test
    public void dailyHoursSetOnTheRecurringTabAreNotSentForAPermanentGuest() throws Exception {
        logIn(USER, PASSWORD);
        ShareLockActivity share = invite(FRONT, EditUserActivity.INVITE_GUEST_USER);
        ((View) share.findViewById(R.id.imgViewUnderlineRecurrent).getParent()).performClick();
        pickTime((EditText) share.findViewById(R.id.editTextFrom2), 8, 0);
        pickTime((EditText) share.findViewById(R.id.editTextTo2), 17, 30);
        ((View) share.findViewById(R.id.imgViewUnderlinePermanent).getParent()).performClick();

        clickText(share, R.string.label_share_invite_by_sms);
        waitFor(share::isFinishing);
        State.Invitation inv = state().invitations.get(0);
        // Concatenating both fields equals the empty string only when each is empty.
        assertEquals("", inv.dailyStart + inv.dailyEnd);
    }

    @Test
    public void sharedInvitationOfAnOwnerHandsTheServersTextToTheChosenApp() throws Exception {
        logIn(USER, PASSWORD);
        ShareLockActivity share = invite(FRONT, EditUserActivity.INVITE_OWNER_USER);

        clickText(share, R.string.label_share_invite_by_email);
        waitFor(share::isFinishing);

        State.Invitation inv = state().invitations.get(0);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(inv.code));
        // An owner invitation is recorded with type move.
        assertEquals("move", inv.type);
    }

    @Test
    public void editingAGuestShowsItsWeekdaysAndHoursAndSavesTheChange() throws Exception {
        State.Link link = guestHasKey(FRONT);
        // The seeded link is changed before logging in, so the edit screen loads these values
        // through the server.
        link.weekdays = "tue sun ";
        link.dailyStart = "07:15";
        link.dailyEnd = "22:00";
        logIn(USER, PASSWORD);
        EditUserActivity users = users(FRONT);
        ListView list = list(users);
        waitFor(() -> list.getAdapter().getCount() == 2);

        list.getAdapter().getView(1, null, list).findViewById(R.id.imageButtonEditUser).performClick();
        ShareLockActivity share = startNext(users, ShareLockActivity.class);
        ViewGroup days = (ViewGroup) share.findViewById(R.id.llWeekDays);
        for (int i = 0; i < 7; i++) {
            // The weekday boxes run Monday first, so index 1 is Tuesday and index 6 is Sunday, the
            // two seeded days.
            assertEquals("day " + i, i == 1 || i == 6, ((CheckBox) days.getChildAt(i)).isChecked());
        }
        assertEquals("07:15", ((EditText) share.findViewById(R.id.editTextFrom2)).getText().toString());
        assertEquals("22:00", ((EditText) share.findViewById(R.id.editTextTo2)).getText().toString());

        // Adding Thursday must place it between the existing days in the saved string. Ticking
        // remote access is saved as canRemote 1.
        share.findViewById(R.id.checkBoxThursday).performClick();
        share.findViewById(R.id.checkBoxRemoteAccess).performClick();
        share.findViewById(R.id.btnSaveEditsOnUser).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(share.getString(R.string.user_edited), title(ShadowAlertDialog.getLatestAlertDialog()));
        State.Link saved = state().findLink(GUEST, FRONT);
        assertEquals("tue thu sun ", saved.weekdays);
        assertEquals("07:15", saved.dailyStart);
        assertEquals("22:00", saved.dailyEnd);
        assertEquals(1, saved.canRemote);
    }

    @Test
    public void aToTimeBeforeTheFromTimeIsRefused() throws Exception {
        logIn(USER, PASSWORD);
        ShareLockActivity share = invite(FRONT, EditUserActivity.INVITE_GUEST_USER);
        ((View) share.findViewById(R.id.imgViewUnderlineTemporary).getParent()).performClick();
        // From is set two days after to, which the invite must refuse before any request.
        pickDateAndTime((EditText) share.findViewById(R.id.editTextFrom), at(3, 12, 0));
        pickDateAndTime((EditText) share.findViewById(R.id.editTextTo), at(1, 10, 0));

        clickText(share, R.string.label_share_invite_by_sms);
        idle();

        // The refusal is an alert; no invitation is recorded and no SMS intent is started.
        assertEquals(share.getString(R.string.invite_time_before_to_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(state().invitations.isEmpty());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void invitingAUserWhoAlreadyHasAKeyOfTheOwnerRelinksThem() throws Exception {
        // The guest already holds a key of the owner's other lock, BACK.
        guestHasKey(BACK);
        logIn(USER, PASSWORD);
        ShareLockActivity share = invite(FRONT, EditUserActivity.INVITE_OWNER_USER);

        clickText(share, R.string.label_share_invite_by_user);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("GUEST");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != name);

        assertEquals(share.getString(R.string.user_access_granted), title(ShadowAlertDialog.getLatestAlertDialog()));
        // Inviting someone who already holds a key grants access at once: the dialog title reports
        // it, and the new link to FRONT has role A.
        assertEquals("A", state().findLink(GUEST, FRONT).role);
    }

    // ---------------------------------------------------------------- helpers

    /** The guest holds a permanent guest key of the owner's lock, as a redeemed invitation leaves it. */
    private State.Link guestHasKey(String mac) {
        // Builds a link in the backend state. The link is returned so a caller can change its
        // fields before the app reads them.
        State.Link l = new State.Link();
        l.user = GUEST;
        l.mac = mac;
        l.role = "U";
        l.permissions = State.PERM_GUEST;
        state().links.add(l);
        return l;
    }

    /** EditUserActivity as the lock menu's share row opens it. */
    private EditUserActivity users(String mac) {
        // The extras carry the alias the backend holds for the lock and the lock's MAC.
        Intent i = new Intent(app, EditUserActivity.class)
                .putExtra(EditUserActivity.ALIAS, state().findLock(mac).alias)
                .putExtra(EditUserActivity.MAC_ADDRESS, mac);
        // setup() takes the activity through create, start and resume, so its views and list are
        // ready.
        return Robolectric.buildActivity(EditUserActivity.class, i).setup().get();
    }

    /** ShareLockActivity as EditUserActivity's create guest / create owner button opens it. */
    private ShareLockActivity invite(String mac, String who) {
        EditUserActivity users = users(mac);
        // INVITE_GUEST_USER picks the create-guest button; any other value picks create-owner.
        users.findViewById(EditUserActivity.INVITE_GUEST_USER.equals(who) ? R.id.createGuest : R.id.createOwner).performClick();
        return startNext(users, ShareLockActivity.class);
    }

    private static ListView list(EditUserActivity users) {
        return (ListView) users.findViewById(R.id.userListView);
    }

    private void fetchKeys() throws Exception {
        final boolean[] done = new boolean[1];
        // The callback ignores both keys and error and only sets the flag that waitFor polls.
        KeyManager.getInstance().getKeysFromServer((keys, error) -> done[0] = true, app);
        waitFor(() -> done[0]);
    }

    private static Calendar at(int daysAhead, int hour, int minute) {
        // Only day, hour and minute are set. Seconds and milliseconds keep the current time's
        // values, which is why the invitation test compares whole minutes.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    private void pickTime(EditText field, int hour, int minute) {
        field.performClick();
        pickTimeShown(hour, minute);
    }

    private void pickDateAndTime(EditText field, Calendar when) {
        field.performClick();
        // The field opens a date picker first. Once the date is confirmed and the looper idled,
        // the time picker it opens is filled by pickTimeShown.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        pickTimeShown(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
    }

    private void pickTimeShown(int hour, int minute) {
        // Takes the latest dialog as a TimePickerDialog; any other dialog type there fails with a
        // ClassCastException.
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(hour, minute);
        t.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }


}
