/*
 * Covers auto-unlock from the user's side. openWizard walks the key menu to the auto-unlock
 * wizard, and turnOnAtTheDoor gives guest permission, puts the phone at the door and flips the
 * wizard's switch until a fence for the lock is stored. Location is fed by moveTo, which places
 * fixes a given number of metres north of the door, and the services the app starts for fence
 * transitions are run by runStartedServices. The tests check the saved locking type, the key
 * page's indicator, arrival notices and unlatching, fences added again at app start and after
 * boot, the five-second and thirty-metre rules, and the Bluetooth guard.
 */
package dk.prirevel.danalock.geofence;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;

import java.util.Collections;

import dk.prirevel.danalock.MainApplication;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.database.GeofenceDatabaseHelper;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;
import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J21, J22 and J37: auto-unlock turned on and off in its wizard, the geofence and location updates that
 * unlatch the stand-in lock on arrival, the notifications, the reload of fences, and the Bluetooth guard.
 */
public class AutoUnlockTest extends GeofenceHarness {

    /** Key menu -> Settings (configure) -> the auto-unlock wizard (a key without settings permission goes straight there). */
    AutounlockWizardActivity openWizard() {
        pager.onClickKeyChainMenu(null);
        // Each screen in the chain is taken from the one before, so the walk fails at the first
        // screen that does not open the next.
        KeyChainSettings settings = startNext(pager, KeyChainSettings.class);
        settings.findViewById(R.id.settingsSetting).performClick();
        WizardInitSettingsActivity init = startNext(settings, WizardInitSettingsActivity.class);
        AutounlockWizardActivity wizard = startNext(init, AutounlockWizardActivity.class);
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNext)); // intro -> the map page
        // idle lets the map page settle before callers read its views.
        idle();
        return wizard;
    }

    /** Standing at the door, auto-unlock switched on in the wizard. */
    AutounlockWizardActivity turnOnAtTheDoor() throws Exception {
        // Set in the server state before the keychain opens, so the keys the app loads already
        // carry guest permission.
        state().findLink(USER, FRONT).permissions = State.PERM_GUEST;
        openKeychainNearLock();
        AutounlockWizardActivity wizard = openWizard();
        // moveTo(0) is a fix at the door itself; the switch is waited on until it becomes enabled.
        moveTo(0);
        Switch on = (Switch) wizard.findViewById(R.id.switchAutoUnlockEnable);
        waitWithClock(on::isEnabled);
        on.performClick();
        // Turning on counts as done only once the fence is stored in the geofence database under
        // the lower-case MAC.
        waitWithClock(() -> new GeofenceDatabaseHelper(app).hasGeofence(MAC));
        return wizard;
    }

    KeysUtils.UserLockingType lockType() {
        return KeysUtils.getUsersChosenLockingType(MAC, app);
    }

    // ------------------------------------------------------------------ J21 on / off

    @Test
    public void wizardTurnsAutoUnlockOnAndOff() throws Exception {
        AutounlockWizardActivity wizard = turnOnAtTheDoor();
        // Once the switch is on, the progress text must read the found-location string.
        assertEquals(app.getString(R.string.auto_unlock_wizard3_found_location),
                ((TextView) wizard.findViewById(R.id.geofenceProgressText)).getText().toString());
        assertEquals(KeysUtils.UserLockingType.AUTO_UNLOCK, lockType());
        // The key page's auto-unlock indicator follows the saved type: visible when on, invisible
        // after turning off.
        waitWithClock(() -> indicator() == View.VISIBLE);

        ((Switch) wizard.findViewById(R.id.switchAutoUnlockEnable)).performClick();
        // A second click removes the stored fence and sets the lock type back to DISABLED.
        waitWithClock(() -> !new GeofenceDatabaseHelper(app).hasGeofence(MAC));
        assertEquals(KeysUtils.UserLockingType.DISABLED, lockType());
        waitWithClock(() -> indicator() == View.INVISIBLE);
    }

    @Test
    public void lockTypeSavedForAnUpperCaseMacIsReadBack() {
        // FRONT is the MAC as the tests write it and MAC its lower-case form; saving and reading
        // with the upper-case value must round-trip.
        KeysUtils.setUsersChosenUserLockType(FRONT, KeysUtils.UserLockingType.AUTO_UNLOCK, app);
        assertEquals(KeysUtils.UserLockingType.AUTO_UNLOCK, KeysUtils.getUsersChosenLockingType(FRONT, app));
    }

    // ------------------------------------------------------------------ J22 arrival

    @Test
    public void arrivingUnlatchesTheLockAndNotifies() throws Exception {
        AutounlockWizardActivity wizard = turnOnAtTheDoor();
        wizard.findViewById(R.id.geofenceTriggerSwitch).performClick(); // notify me on enter and leave
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNext));
        runStartedServices(); // the fence's first ENTER (already inside)
        // Sleeps past the five seconds after turning on in which transitions are ignored (see
        // transitionWithinFiveSecondsOfTurningOnIsIgnored), so the leave that follows is handled.
        Thread.sleep(5100);
        // 2000 m north is outside the fence, so the next service run reports a leave.
        moveTo(2000);
        runStartedServices();
        waitFor(() -> app.getString(R.string.geofence_leave_notification).equals(notificationText()));

        moveTo(100); // back inside the fence, not yet at the door
        runStartedServices();
        waitFor(() -> app.getString(R.string.geofence_enter_notification_auto).equals(notificationText()));
        // The enter notice alone does not unlatch; the lock stays latched until the phone is
        // within thirty metres.
        assertTrue(lock.isLatched());
        moveTo(10);
        // At 10 m the app connects and unlatches, and exactly one unlatch is recorded.
        waitWithClock(() -> !lock.isLatched());
        assertEquals(1, lock.unlatches());
    }

    @Test
    public void noNoticesWhenTheUserChoseNone() throws Exception {
        AutounlockWizardActivity wizard = turnOnAtTheDoor();
        wizard.onClickNext(wizard.findViewById(R.id.imageButtonNext)); // notification switch left off
        runStartedServices();
        Thread.sleep(5100);
        // The leave and the re-entry are both fed before the services run; with notices off none
        // is posted, yet the lock still unlatches at 10 m.
        moveTo(2000);
        moveTo(100);
        runStartedServices();
        moveTo(10);
        waitWithClock(() -> !lock.isLatched());
        assertEquals(null, notificationText());
    }

    @Test
    public void fencesAreAddedAgainAtAppStartAndAfterBoot() throws Exception {
        new GeofenceDatabaseHelper(app).addGeofence(new DLGeofence(MAC, LAT, LNG)); // left by an earlier run
        moveTo(2000);
        ((MainApplication) app).onCreate();
        idle();
        moveTo(0);
        // Moving from 2000 m to 0 makes the API send an ENTER for the re-added fence, whose
        // request id is the MAC.
        assertEquals(MAC, enteredFence());

        // a reboot: the system forgets the fences
        LocationServices.GeofencingApi.removeGeofences(new GoogleApiClient.Builder(app).build(), Collections.singletonList(MAC));
        moveTo(2000);
        // The boot broadcast must add the fence again from the database, giving another ENTER at
        // the door.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        moveTo(0);
        assertEquals(MAC, enteredFence());
    }

    /** The fence of the ENTER the app was sent last, or null. */
    String enteredFence() {
        // getNextStartedService takes the intent off the queue, so each call sees the next started
        // service.
        Intent i = shadowOf(app).getNextStartedService();
        // A missing intent, no event or any transition other than ENTER gives null.
        GeofencingEvent e = i == null ? null : GeofencingEvent.fromIntent(i);
        return e == null || e.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER ? null
                : e.getTriggeringGeofences().get(0).getRequestId();
    }

    @Test
    public void reloadAtBootMarksOnlyTheFencedLock() throws Exception {
        new GeofenceDatabaseHelper(app).addGeofence(new DLGeofence(MAC, LAT, LNG)); // auto-unlock was turned on before
        KeysUtils.setUsersChosenUserLockType(MAC, KeysUtils.UserLockingType.AUTO_UNLOCK, app);
        WizardKey.setMac("c8:01:00:00:00:02"); // the wizard is open for the other lock when the late boot broadcast comes
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot reload keeps AUTO_UNLOCK for the fenced lock and must not give that type to the
        // lock WizardKey points at.
        assertEquals(KeysUtils.UserLockingType.AUTO_UNLOCK, lockType());
        assertEquals(KeysUtils.UserLockingType.DISABLED, KeysUtils.getUsersChosenLockingType("c8:01:00:00:00:02", app));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void transitionWithinFiveSecondsOfTurningOnIsIgnored() throws Exception {
        // enterAtTheDoor adds a fence and returns the ENTER service intent at once, well within
        // five seconds of turning on.
        Intent enter = enterAtTheDoor();
        Service service = start(enter);
        // The service stops itself without posting an auto-unlock notice.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(null, notificationText());
    }

    @Test
    public void autoUnlockStartsOnlyWithinThirtyMetres() throws Exception {
        openKeychainNearLock();
        new GeofenceDatabaseHelper(app).addGeofence(new DLGeofence(MAC, LAT, LNG));
        pager.startLocationUpdates(MAC, false); // as a geofence ENTER does
        idle();
        // At 40 m no connection to the lock is made.
        moveTo(40);
        waitWithClock(() -> true);
        assertEquals(0, lock.connectionCount());
        // 25 m is within thirty metres, so the app connects and unlatches.
        moveTo(25);
        waitWithClock(() -> !lock.isLatched());
    }

    // ------------------------------------------------------------------ J37 Bluetooth off

    @Test
    public void bluetoothOffIsReportedAndTurningItOffIsUndone() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        openKeychainNearLock();
        new GeofenceDatabaseHelper(app).addGeofence(new DLGeofence(MAC, LAT, LNG));
        shadowOf(adapter).setEnabled(false); // off when auto-unlock comes
        pager.startLocationUpdates(MAC, false);
        idle();
        moveTo(10);
        // With Bluetooth off the app posts a notice under the Bluetooth headline and does not
        // unlock, so the lock stays latched.
        assertEquals(app.getString(R.string.ble_disabled_on_autoUnlock), notice(R.string.ble_dialog_headline));
        assertTrue(lock.isLatched());

        shadowOf(adapter).setEnabled(true);
        adapter.disable(); // the user turns it off while the app is open
        // The app is sent STATE_TURNING_OFF as the system would send it; it turns the adapter back
        // on, so isEnabled is true after idle.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertTrue(adapter.isEnabled());
    }
}
