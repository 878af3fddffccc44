package dk.prirevel.danalock.wiz.accessories;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import dk.prirevel.danalock.AccessoriesActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.wiz.accessories.models.PINScheduleResponse;
import stubs.backend.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PIN codes (J26): the list, adding the three kinds on the lock and the server, editing, deleting, sharing; the schedule rules. */
public class PinCodesTest extends AccessoriesHarness {

    /**
     * Kept for the whole test so openList reuses one accessories screen. JUnit builds a new
     * instance for each test, so it starts null every time.
     */
    private AccessoriesActivity accessories;

    // ------------------------------------------------------------------ J26 add, list, delete

    @Test
    public void permanentPinIsWrittenToLockAndServerListedAndDeletedFromBoth() throws Exception {
        storedPin(0, "Admin PIN", "1234", 0, 0, 0xFFFF, 0);
        // With the admin PIN in slot 0, the new PIN goes to slot 1, which the asserts below read.
        KeypadActivity keypad = addPin(openList(), "24682468");
        savePin(keypad, R.string.label_keypad_save, "Postman");
        waitWithClock(() -> "PIN code saved to lock.".equals(latestDialogMessage()));

        assertEquals("24682468", lock.pin(1));
        // The duration 65535 reaches the lock as the two bytes 0xff, 0xff and the server as
        // "65535"; week and start stay zero for a permanent PIN.
        assertArrayEquals(new int[]{1, 0xff, 0, 0, 0, 31, 63, 0xff, 0xff, 1, 1, 11, 2, 1, 1}, lock.schedule(1));
        State.Pin p = serverPin(1);
        assertEquals("Postman", p.alias);
        assertEquals("24682468", p.code);
        assertEquals("65535", p.duration);
        assertEquals("0", p.week);
        assertEquals("0", p.fromdate);

        PINListActivity list = openList();
        ListView rows = (ListView) list.findViewById(R.id.lvPINList);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        View row = row(rows, 1);
        assertEquals("Postman\n24682468", ((TextView) row.findViewById(R.id.textViewAnnotationAndPIN)).getText().toString());
        // Presses the delete button on the Postman row.
        row.findViewById(R.id.imgBtnDeletePIN).performClick();
        AlertDialog confirm = latestAlert();
        ((CheckBox) confirm.findViewById(R.id.editTextLockName)).setChecked(true);
        // Confirms with the dialog's check box ticked.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitWithClock(() -> list.getString(R.string.schedule_removed).equals(latestDialogMessage()));
        // Both the lock's slot 1 schedule and the server record are gone, while the admin PIN in
        // slot 0 is untouched.
        assertNull(lock.schedule(1));
        assertNull(serverPin(1));
        assertEquals("1234", serverPin(0).code);
    }

    @Test
    public void pinDeletedOnTheLockButNotOnTheServerIsReported() throws Exception {
        storedPin(1, "Postman", "24682468", 0, 0, 0xFFFF, 0);
        PINListActivity list = openList();
        ListView rows = (ListView) list.findViewById(R.id.lvPINList);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // The server stops only after the list has loaded, so the lock delete can go through and
        // only the server call fails.
        server.stop();
        row(rows, 0).findViewById(R.id.imgBtnDeletePIN).performClick();
        AlertDialog confirm = latestAlert();
        ((CheckBox) confirm.findViewById(R.id.editTextLockName)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitWithClock(() -> list.getString(R.string.network_error_text).equals(latestDialogMessage()));
        // A single connection shows the lock was reached once before the network error appeared.
        assertEquals(1, lock.connectionCount());
    }

    @Test
    public void pinWhoseLinkKeepsDroppingLetsGoOfTheScreen() throws Exception {
        KeypadActivity keypad = addPin(openList(), "24682468");
        // Links start dropping only after the keypad screen is open, so it is the save that meets
        // them.
        lock.dropLinks(100);
        savePin(keypad, R.string.label_keypad_save, "Postman");

        waitWithClock(() -> ((List<?>) ReflectionHelpers.getField(MWMFacade.getInstance(), "listeners")).isEmpty());
        // As in the keypad test, the save gives up after 16 connection attempts, and slot 1 never
        // reaches the server.
        assertEquals(16, lock.connectionCount());
        assertNull(serverPin(1));
    }

    @Test
    public void recurringPinCarriesItsWeekdaysAndHoursAndEditingShowsThem() throws Exception {
        KeypadActivity keypad = addPin(openList(), "13571357");
        // Called directly with a null view, the way a layout onClick handler would be, to switch
        // the screen to recurring access.
        keypad.recurrentAccess(null);
        weekday(keypad, 0).performClick(); // Monday
        weekday(keypad, 2).performClick(); // Wednesday
        pickTime(keypad, R.id.editTextFrom2, 8, 30);
        pickTime(keypad, R.id.editTextTo2, 17, 0);
        savePin(keypad, R.string.label_keypad_save, "Cleaner");
        waitWithClock(() -> "PIN code saved to lock.".equals(latestDialogMessage()));

        // week bits Mon|Wed, start 08:30, 510 minutes
        assertArrayEquals(new int[]{1, 0xff, 0, 0, 5, 8, 30, 1, 254, 1, 1, 11, 2, 1, 1}, lock.schedule(1));
        // Worked numbers: Monday is bit 1 and Wednesday bit 4, giving week 5. A start of 08:30 is
        // 8*3600 + 30*60 = 30600 seconds. From 08:30 to 17:00 is 510 minutes, which the lock gets
        // as the bytes 1 and 254 (1*256 + 254).
        State.Pin p = serverPin(1);
        assertEquals("5", p.week);
        assertEquals("30600", p.fromdate);
        assertEquals("510", p.duration);
        // durationType stays "0" for a recurring PIN, as it does for a permanent one.
        assertEquals("0", p.durationType);

        // Reopens the list and taps the edit button of row 0, the only PIN.
        KeypadActivity edit = editRow(0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.llWeekDays).getVisibility());
        assertEquals("08:30", text(edit, R.id.editTextFrom2));
        assertEquals("17:00", text(edit, R.id.editTextTo2));
        assertEquals("13571357", text(edit, R.id.editTextPinCode));
        savePin(edit, R.string.label_keypad_save, "Cleaner"); // saved again unchanged: the same days
        // The second save is the second lock connection. Waiting on both conditions stops the
        // "saved" message from the first save from ending the wait too early.
        waitWithClock(() -> lock.connectionCount() == 2 && "PIN code saved to lock.".equals(latestDialogMessage()));
        // Byte 4 of the schedule is the week mask, still 5 after the unchanged save.
        assertEquals(5, lock.schedule(1)[4]);
        assertEquals("5", serverPin(1).week);
    }

    @Test
    public void fullDayRecurringPinStartsAtMidnightAndEditingShowsTheWholeDay() throws Exception {
        KeypadActivity keypad = addPin(openList(), "13571357");
        keypad.recurrentAccess(null);
        weekday(keypad, 0).performClick();
        // Only Monday is ticked, and no hours are picked.
        savePin(keypad, R.string.label_keypad_save, "Cleaner");
        waitWithClock(() -> "PIN code saved to lock.".equals(latestDialogMessage()));
        // With no hours picked, the start is midnight, stored as 0 seconds; editing then shows the
        // whole day as 00:00 to 23:59.
        assertEquals("0", serverPin(1).fromdate);

        KeypadActivity edit = editRow(0);
        assertEquals("00:00", text(edit, R.id.editTextFrom2));
        assertEquals("23:59", text(edit, R.id.editTextTo2));
    }

    @Test
    public void temporaryPinCarriesItsDatesAndEditingShowsThem() throws Exception {
        KeypadActivity keypad = addPin(openList(), "86428642");
        keypad.temporaryAccess(null);
        // Calendar months count from 0, so JUNE is passed here, while the lock array below carries
        // month 6.
        pickDate(keypad, R.id.editTextFrom, 2031, Calendar.JUNE, 1);
        pickDate(keypad, R.id.editTextTo, 2031, Calendar.JUNE, 3);
        savePin(keypad, R.string.label_keypad_save, "Guest");
        waitWithClock(() -> "PIN code saved to lock.".equals(latestDialogMessage()));

        // from 1 June 2031 00:00 to 3 June 23:59: 4319 minutes
        assertArrayEquals(new int[]{1, 31, 6, 1, 0, 0, 0, 16, 223, 1, 1, 11, 2, 1, 1}, lock.schedule(1));
        // Worked: 1 June 00:00 to 3 June 23:59 is 2*1440 + 1439 = 4319 minutes, sent to the lock
        // as 16 and 223 (16*256 + 223). The array also begins 31, 6, 1 for the two-digit year,
        // month and day.
        State.Pin p = serverPin(1);
        Calendar midnight = Calendar.getInstance();
        midnight.clear();
        midnight.set(2031, Calendar.JUNE, 1);
        // The server's fromdate is in epoch seconds; subtracting local midnight of 1 June in the
        // default time zone leaves the seconds past midnight.
        long from = Long.parseLong(p.fromdate) - midnight.getTimeInMillis() / 1000;
        // The check accepts any start within the first minute of 1 June, not only exactly
        // midnight.
        assertTrue("from " + from, from >= 0 && from < 60);
        assertEquals("4319", p.duration);
        assertEquals("0", p.week);

        KeypadActivity edit = editRow(0);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.llToAndFromDatetimes).getVisibility());
        // The edit screen shows dates as day/month/two-digit year.
        assertEquals("01/06/31", text(edit, R.id.editTextFrom));
        assertEquals("03/06/31", text(edit, R.id.editTextTo));
    }

    @Test
    public void pinSharedBySmsAndByShareSendsItsText() throws Exception {
        KeypadActivity bySms = addPin(openList(), "11223344");
        // Passing 0 picks the SMS button.
        savePin(bySms, 0, "By SMS");
        Intent sms = waitForStarted(bySms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The SMS intent has no recipient and carries the bare PIN as its body.
        assertEquals("11223344", sms.getStringExtra("sms_body"));
        waitWithClock(() -> "PIN code saved to lock.".equals(latestDialogMessage()));
        // Dismisses the saved alert before the second PIN is started.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // openList reuses the same accessories screen. Slot 1 is now taken, so this PIN goes to
        // slot 2.
        KeypadActivity byShare = addPin(openList(), "55443322");
        savePin(byShare, 1, "Shared");
        Intent chooser = waitForStarted(byShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("PIN: 55443322", send.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser is checked first; the test then waits for the slot 2 server record before
        // reading the lock.
        waitFor(() -> serverPin(2) != null);
        assertEquals("55443322", lock.pin(2));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void backwardsDailyHoursAreRefusedBeforeTheLockIsAsked() throws Exception {
        KeypadActivity keypad = addPin(openList(), "13571357");
        keypad.recurrentAccess(null);
        pickTime(keypad, R.id.editTextFrom2, 17, 0);
        pickTime(keypad, R.id.editTextTo2, 8, 0);
        // Save is clicked directly, not through savePin, because the expected alert here is the
        // time error, not a naming dialog.
        clickText(keypad, R.string.label_keypad_save);

        assertEquals(keypad.getString(R.string.dialog_title_time_error), shadowOf(latestAlert()).getTitle().toString());
        assertEquals(keypad.getString(R.string.pin_time_error_negative), latestDialogMessage());
        idle();
        // No connection shows that the hour check runs before any lock work.
        assertEquals(0, lock.connectionCount());
    }

    @Test
    public void nonNumericPinIsRefusedBeforeTheLockIsAsked() throws Exception {
        KeypadActivity keypad = addPin(openList(), "12a45678");
        // savePin still fills in a name; the numeric error is expected afterwards, and no
        // connection is made.
        savePin(keypad, R.string.label_keypad_save, "Postman");

        idle();
        assertEquals(keypad.getString(R.string.error_pin_numeric),
                ((EditText) keypad.findViewById(R.id.editTextPinCode)).getError().toString());
        assertEquals(0, lock.connectionCount());
    }

    @Test
    public void newPinTakesTheLowestFreeSlotAndTwentyHideAdding() throws Exception {
        for (int i : new int[]{0, 1, 2, 4}) {
            // Slots 0, 1, 2 and 4 are taken, so the lowest free slot is 3.
            storedPin(i, "PIN " + i, "1234567" + i, 0, 0, 0xFFFF, 0);
        }
        PINListActivity list = openList();
        clickText(list, R.string.label_pinlist_add);
        // The started keypad intent carries the slot index; -1 would mean the extra was missing.
        assertEquals(3, shadowOf(list).getNextStartedActivity().getIntExtra(KeypadActivity.EXTRA_PIN_INDEX, -1));

        // Storing 3 to 19 fills the gap and writes slot 4 again, which replaces it, leaving 20
        // PINs in slots 0 to 19.
        for (int i = 3; i < 20; i++) {
            storedPin(i, "PIN " + i, "1234567" + i, 0, 0, 0xFFFF, 0);
        }
        PINListActivity full = openList();
        // With 20 PINs stored, the add button is hidden.
        assertEquals(View.GONE, full.findViewById(R.id.button).getVisibility());
    }

    @Test
    public void recycledRowKeepsTheButtonsOfItsOwnPin() throws Exception {
        storedPin(0, "Admin PIN", "1234", 0, 0, 0xFFFF, 0);
        // accessories 1 marks this PIN as linked to a fob.
        storedPin(1, "Front fob", "55667788", 0, 0, 0xFFFF, 1);
        storedPin(2, "Postman", "24682468", 0, 0, 0xFFFF, 0);
        ListView rows = (ListView) openList().findViewById(R.id.lvPINList);

        View recycled = rows.getAdapter().getView(0, null, rows); // the admin PIN: no buttons, no fob
        // Rebinding the admin PIN's view to the fob PIN must turn the edit, delete and fob views
        // back on.
        rows.getAdapter().getView(1, recycled, rows);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.imgBtnEditPIN).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.imgBtnDeletePIN).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.imageViewFobAssociated).getVisibility());

        // Row 2 has no fob. Going back to row 1 afterwards must show the fob icon again.
        rows.getAdapter().getView(2, recycled, rows); // no fob on this one
        rows.getAdapter().getView(1, recycled, rows);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.imageViewFobAssociated).getVisibility());
    }

    @Test
    public void scheduleKindsFollowDurationStartAndWeek() {
        // A duration of 65535 counts as permanent even with week bits set.
        assertEquals(R.mipmap.create_guest_page1_permanent_icon,
                kind("{\"duration\":65535,\"fromdate\":1940000000,\"week\":5}"));
        // A 4319-minute window starting at 86400 with no week bits is temporary.
        assertEquals(R.mipmap.create_guest_page1_temporary_icon,
                kind("{\"duration\":4319,\"fromdate\":86400,\"week\":0}"));
        // A shorter duration with week bits is recurring.
        assertEquals(R.mipmap.create_guest_page1_recurrent_icon,
                kind("{\"duration\":510,\"fromdate\":1940000000,\"week\":5}"));
        // With no week bits, a start of 30600, inside the first day, still gives the recurring
        // icon, unlike the start of 86400 above.
        assertEquals(R.mipmap.create_guest_page1_recurrent_icon,
                kind("{\"duration\":510,\"fromdate\":30600,\"week\":0}"));
        // A response with no pinschedule array falls back to the permanent icon and a duration of
        // 0xFFFF.
        PINScheduleResponse none = new Gson().fromJson("{\"index\":\"1\",\"accessories\":\"0\"}", PINScheduleResponse.class);
        assertEquals(R.mipmap.create_guest_page1_permanent_icon, none.getRestrictionTypeDrawable());
        assertEquals(0xFFFF, none.getPinschedule().duration);
    }

    // ------------------------------------------------------------------ helpers

    private static int kind(String schedule) {
        // Wraps one schedule in response JSON, with index and accessories as strings and the
        // schedule as a one-element pinschedule array.
        return new Gson().fromJson("{\"index\":\"1\",\"accessories\":\"0\",\"pinschedule\":[" + schedule + "]}",
                PINScheduleResponse.class).getRestrictionTypeDrawable();
    }

    /** The PIN list from the accessories screen, once pincode.get answered. */
    private PINListActivity openList() throws Exception {
        if (accessories == null) {
            accessories = openAccessories();
        }
        clickText(accessories, R.string.label_accessories_pins);
        PINListActivity list = startNext(accessories, PINListActivity.class);
        // The closing of the latest dialog marks the pincode.get answer, so callers get the loaded
        // list.
        waitFor(() -> !latestDialog().isShowing());
        return list;
    }

    private KeypadActivity addPin(PINListActivity list, String pin) {
        clickText(list, R.string.label_pinlist_add);
        KeypadActivity keypad = startNext(list, KeypadActivity.class);
        ((EditText) keypad.findViewById(R.id.editTextPinCode)).setText(pin);
        return keypad;
    }

    /** Save (a label), or 0 for the SMS and 1 for the share button; then names the PIN in the dialog. */
    private void savePin(KeypadActivity keypad, int how, String name) {
        // String resource ids are large values, so 0 and 1 cannot clash with a label id passed as
        // how.
        if (how == 0) {
            keypad.findViewById(R.id.imgBtnSMS).performClick();
        } else if (how == 1) {
            keypad.findViewById(R.id.imgBtnShare).performClick();
        } else {
            clickText(keypad, how);
        }
        AlertDialog d = latestAlert();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private KeypadActivity editRow(int position) throws Exception {
        PINListActivity list = openList();
        ListView rows = (ListView) list.findViewById(R.id.lvPINList);
        // Uses a freshly made row view, so the click reaches the listener bound for that position.
        row(rows, position).findViewById(R.id.imgBtnEditPIN).performClick();
        return startNext(list, KeypadActivity.class);
    }

    private static View row(ListView rows, int position) {
        return rows.getAdapter().getView(position, null, rows);
    }

    private static CheckBox weekday(KeypadActivity keypad, int i) {
        // The weekday boxes are the children of llWeekDays in order; the tests treat index 0 as
        // Monday and index 2 as Wednesday.
        return (CheckBox) ((android.view.ViewGroup) keypad.findViewById(R.id.llWeekDays)).getChildAt(i);
    }

    private static String text(KeypadActivity keypad, int id) {
        return ((TextView) keypad.findViewById(id)).getText().toString();
    }

    private void pickTime(KeypadActivity keypad, int field, int hour, int minute) {
        keypad.findViewById(field).performClick();
        TimePickerDialog t = (TimePickerDialog) latestDialog();
        // Sets the picker and presses OK so the screen's listener writes the time into the field;
        // idle lets that run.
        t.updateTime(hour, minute);
        t.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickDate(KeypadActivity keypad, int field, int year, int month, int day) {
        keypad.findViewById(field).performClick();
        DatePickerDialog d = (DatePickerDialog) latestDialog();
        // The month is 0-based, as in Calendar.
        d.updateDate(year, month, day);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
