package dk.prirevel.danalock.wiz.accessories;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import dk.prirevel.danalock.AccessoriesActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.mwm.MWMFacade;
import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keypad pairing (J24) and key fob pairing (J25) from the accessories screen, against the stand-in lock. */
public class KeypadTest extends AccessoriesHarness {

    // ------------------------------------------------------------------ J24 keypad

    @Test
    public void keypadPinIsApprovedOnTheLockAndSavedAsTheAdminPin() throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_keypad);
        KeypadPairActivity pair = startNext(accessories, KeypadPairActivity.class);

        ((EditText) pair.findViewById(R.id.editTextPINcode)).setText("1234");
        // Next writes the PIN to the lock and saves it on the server; the approval info screen
        // starts only after that.
        clickText(pair, R.string.label_accessory_next);

        waitForStarted(pair);
        InfoRequestApprovalActivity info = startNext(pair, InfoRequestApprovalActivity.class);
        assertEquals("1234", lock.keypadPin());
        // The keypad PIN is stored in slot 0 with the admin alias and a duration of 65535, the
        // same value storedPin uses for a permanent PIN.
        State.Pin admin = serverPin(0);
        assertEquals("1234", admin.code);
        assertEquals(pair.getString(R.string.adminpin), admin.alias);
        assertEquals("65535", admin.duration);
        // The pairing screen finishes itself once it has handed over to the info screen.
        assertTrue(pair.isFinishing());
        assertEquals(info.getString(R.string.text_pair_keypad, "1234"),
                ((TextView) info.findViewById(R.id.textView43)).getText().toString());
    }

    @Test
    public void keypadPinTooShortOrNotNumericIsRefused() throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_keypad);
        KeypadPairActivity pair = startNext(accessories, KeypadPairActivity.class);
        EditText pin = (EditText) pair.findViewById(R.id.editTextPINcode);

        pin.setText("123");
        clickText(pair, R.string.label_accessory_next);
        // A three-digit PIN fails the length rule. The next input has the right length, so it is
        // the numeric rule that refuses it.
        assertEquals(pair.getString(R.string.error_pin_length), pin.getError().toString());

        pin.setText("12a4");
        clickText(pair, R.string.label_accessory_next);
        assertEquals(pair.getString(R.string.error_pin_numeric), pin.getError().toString());

        idle();
        // After idle, no connection and no slot-0 record show that both refusals stopped before
        // the lock or the server was reached.
        assertEquals(0, lock.connectionCount());
        assertNull(serverPin(0));
    }

    @Test
    public void keypadPinTheServerDidNotSaveIsReported() throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_keypad);
        KeypadPairActivity pair = startNext(accessories, KeypadPairActivity.class);
        // The stub server is stopped after the screen is open, so the lock write succeeds while
        // the server save fails.
        server.stop();

        ((EditText) pair.findViewById(R.id.editTextPINcode)).setText("1234");
        clickText(pair, R.string.label_accessory_next);
        waitWithClock(() -> pair.getString(R.string.network_error_text).equals(latestDialogMessage()));
        // The lock keeps the PIN even though the save failed, and the screen stays open while the
        // error is shown.
        assertEquals("1234", lock.keypadPin());
        assertFalse(pair.isFinishing());
    }

    @Test
    public void keypadPairingWhoseLinkKeepsDroppingLetsGoOfTheScreen() throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_keypad);
        KeypadPairActivity pair = startNext(accessories, KeypadPairActivity.class);
        // The lock will drop up to 100 links, more than the app attempts.
        lock.dropLinks(100);

        clickText(pair, R.string.label_accessory_next);
        // The facade's private listener list is read by reflection; an empty list means the
        // pairing screen has unregistered from the lock code.
        waitWithClock(() -> ((List<?>) ReflectionHelpers.getField(MWMFacade.getInstance(), "listeners")).isEmpty());
        // The test fixes the count at 16: the pairing is expected to give up after that many
        // connections instead of using up all 100 drops.
        assertEquals(16, lock.connectionCount());
    }

    // ------------------------------------------------------------------ J25 key fob

    @Test
    public void keyFobIsApprovedForAChosenPinAndTheServerKnowsTheFob() throws Exception {
        // Slot 0 holds the admin PIN and slot 1 a normal PIN, so the list shows two rows and row 1
        // is the one picked for the fob.
        storedPin(0, "Admin PIN", "1234", 0, 0, 0xFFFF, 0);
        storedPin(1, "Postman", "55667788", 0, 0, 0xFFFF, 0);
        PINListActivity list = fobList(2);
        ListView rows = (ListView) list.findViewById(R.id.lvPINList);
        assertEquals(list.getString(R.string.choose_a_pin_schedule_for_fob),
                ((TextView) list.findViewById(R.id.textView41)).getText().toString());

        // The click listener sits on the row's text view, not on the row itself, so the test
        // clicks that view.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.textViewAnnotationAndPIN).performClick();
        KeypadActivity keypad = startNext(list, KeypadActivity.class);

        waitForStarted(keypad);
        Intent info = shadowOf(keypad).getNextStartedActivity();
        assertEquals(InfoRequestApprovalActivity.class.getName(), info.getComponent().getClassName());
        // The info intent is marked as a key fob approval through EXTRA_PIN_TYPE.
        assertEquals(KeypadActivity.PIN_TYPE_KEYFOB, info.getStringExtra(KeypadActivity.EXTRA_PIN_TYPE));
        assertEquals("55667788", lock.pin(1));
        waitFor(keypad::isFinishing);
        // After the approval, the server record for slot 1 has accessories set to "1", and its
        // code is left as stored.
        assertEquals("1", serverPin(1).accessories);
        assertEquals("55667788", serverPin(1).code);
    }

    @Test
    public void keyFobWithoutPinsGetsANewPinOnTheLockThenItsApproval() throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_keyfob);
        KeyFobApprovalInitActivity init = startNext(accessories, KeyFobApprovalInitActivity.class);
        clickText(init, R.string.label_accessory_next);
        PINListActivity list = startNext(init, PINListActivity.class);
        // With no PINs on the server, the list's title switches to the add-a-new-PIN text once
        // loading ends; the wait checks for that.
        waitFor(() -> list.getString(R.string.add_a_new_pin_schedule_for_fob)
                .equals(((TextView) list.findViewById(R.id.textView41)).getText().toString()));

        list.findViewById(R.id.button).performClick(); // the title now says the same
        KeypadActivity keypad = startNext(list, KeypadActivity.class);
        ((EditText) keypad.findViewById(R.id.editTextPinCode)).setText("24682468");
        clickText(keypad, R.string.label_keypad_save);
        // Accepts the dialog that save opens, without typing anything into it.
        latestAlert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        waitForStarted(keypad);
        assertEquals(InfoRequestApprovalActivity.class.getName(),
                shadowOf(keypad).getNextStartedActivity().getComponent().getClassName());
        waitFor(keypad::isFinishing);
        // With nothing stored, the new PIN lands in slot 1, not slot 0.
        assertEquals("24682468", lock.pin(1));
        assertEquals(2, lock.connectionCount()); // the schedule, then the fob approval
        assertEquals("1", serverPin(1).accessories);
    }

    @Test
    public void keyFobForAStoredPinThatIsNotNumericIsRefused() throws Exception {
        // Only one PIN is stored, in slot 1, and its code contains a letter.
        storedPin(1, "Postman", "5566a788", 0, 0, 0xFFFF, 0);
        PINListActivity list = fobList(1);
        ListView rows = (ListView) list.findViewById(R.id.lvPINList);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.textViewAnnotationAndPIN).performClick();
        KeypadActivity keypad = startNext(list, KeypadActivity.class);

        // The error is already set on the keypad screen without any save being pressed.
        assertEquals(keypad.getString(R.string.error_pin_numeric),
                ((EditText) keypad.findViewById(R.id.editTextPinCode)).getError().toString());
        idle();
        assertEquals(0, lock.connectionCount());
    }

    @Test
    public void recycledSystemPinRowLinksNoFob() throws Exception {
        storedPin(0, "Admin PIN", "1234", 0, 0, 0xFFFF, 0);
        storedPin(1, "Postman", "55667788", 0, 0, 0xFFFF, 0);
        PINListActivity list = fobList(2);
        ListView rows = (ListView) list.findViewById(R.id.lvPINList);
        // Inflates a row for the Postman PIN, then rebinds the same view to row 0, the admin PIN,
        // as ListView recycling does.
        View recycled = rows.getAdapter().getView(1, null, rows);
        rows.getAdapter().getView(0, recycled, rows);

        recycled.findViewById(R.id.textViewAnnotationAndPIN).performClick();
        // After the rebinding, tapping the text must start nothing. This shows the listener
        // follows the view's current PIN rather than the PIN the view was first made for.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** The key fob wizard's PIN list, once pincode.get answered with the given number of rows. */
    private PINListActivity fobList(int count) throws Exception {
        AccessoriesActivity accessories = openAccessories();
        clickText(accessories, R.string.label_accessories_keyfob);
        KeyFobApprovalInitActivity init = startNext(accessories, KeyFobApprovalInitActivity.class);
        clickText(init, R.string.label_accessory_next);
        PINListActivity list = startNext(init, PINListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.lvPINList);
        // Waiting for the row count ensures the pincode.get answer has been applied before the
        // test taps a row.
        waitFor(() -> rows.getAdapter().getCount() == count);
        return list;
    }
}
