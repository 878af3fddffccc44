package dk.prirevel.danalock.wiz.accessories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import dk.prirevel.danalock.AccessoriesActivity;
import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.models.PLCIR;
import stubs.backend.State;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the accessories tests: the owner's front door, its lock in range, the accessories screen. */
public abstract class AccessoriesHarness extends AppHarness {

    static final String MAC = "c8:01:00:00:00:01";
    static final String SLEK = "EBESExQVFhcYGRobHB0eHw==";


    /** Logged in as the owner with the keys fetched, the front door's lock in range, its accessories screen open. */
    AccessoriesActivity openAccessories() throws Exception {
        logIn(USER, PASSWORD);
        // The callback is a lambda, so a one-element array carries the keys out of it. waitFor
        // then blocks until the fetch has answered, before the lock and the screens are set up.
        final List<?>[] got = new List<?>[1];
        KeyManager.getInstance().getKeysFromServer((List<PLCIR> keys, boolean error) -> got[0] = keys, app);
        waitFor(() -> got[0] != null);
        // Assigns the inherited lock field that the tests later query for PINs, schedules and
        // connection counts.
        lock = StandInLock.install(MAC, SLEK).placeInRange();
        KeyChainSettings settings = Robolectric.buildActivity(KeyChainSettings.class,
                new Intent(app, KeyChainSettings.class).putExtra("extra_mac_address", MAC)).setup().get();
        clickText(settings, R.string.label_settings_accessories);
        return startNext(settings, AccessoriesActivity.class);
    }

    /** A PIN as pincode.savewithschedule stores it. */
    State.Pin storedPin(int index, String alias, String code, long fromdate, int week, int duration, int accessories) {
        State.Pin p = new State.Pin();
        p.mac = MAC.toUpperCase();
        p.index = index;
        p.alias = alias;
        p.code = code;
        p.fromdate = "" + fromdate;
        p.week = "" + week;
        p.duration = "" + duration;
        p.durationType = "0";
        p.scheduleId = "" + index;
        p.accessories = "" + accessories;
        // The lock's pins are keyed by index, so a second call with the same index replaces the
        // earlier PIN. Numbers are stored as decimal strings: a duration of 0xFFFF becomes
        // "65535".
        state().findLock(MAC).pins.put(index, p);
        return p;
    }

    State.Pin serverPin(int index) {
        // Gives null when the server holds no PIN at that index, which the deletion and refusal
        // tests assert.
        return state().findLock(MAC).pins.get(index);
    }

    Intent waitForStarted(Activity from) throws Exception {
        // Only peeks, without consuming, so the caller can still take the same intent with
        // startNext or getNextStartedActivity.
        waitWithClock(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).peekNextStartedActivity();
    }

    static AlertDialog latestAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test at once when no alert is showing, rather than with a later null
        // dereference.
        assertNotNull(d);
        return d;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }


}
