/*
 * Drives the lock settings wizards end to end under Robolectric. Each test sets a lock of a given
 * design near the phone, opens the lock menu, walks the wizard pages by calling their click
 * handlers and views, then checks the lock's stored setup, the logged event and what the next run
 * shows. Screens are chained by helpers that wait until the current screen has started the next
 * one, then start it. page() waits until the pager's visible fragment is of the wanted class.
 * WizardKey holds the lock address, key and read setup as static state between screens, so tests
 * that build a page directly fill it by hand after clearInfo.
 */
package dk.prirevel.danalock.wiz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prirevel.mwm_service.MWMDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.BuildFlavor;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.LockSettingsWizardActivity;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.wiz.autounlock_settings_wizard.AutounlockWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.AutoCalibrationWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.ChooseLockDirectionFragment;
import dk.prirevel.danalock.wiz.direction_and_degrees.CustomCalibrationWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.DirectionAndDegrees100SettingsWizardActivity;
import dk.prirevel.danalock.wiz.direction_and_degrees.EstimateDegreesAndTestFragment;
import dk.prirevel.danalock.wiz.direction_and_degrees.SatisfiedWithDegreesFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.BreakAndGoBackWizardActivity;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsAutoLockTimerWizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsLockSpeedWizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsSaveSettingsWizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.LockSettingsTurnNGoWizardFragment;
import dk.prirevel.danalock.wiz.lock_settings_wizard.Universal2SettingsWizardActivity;
import dk.prirevel.danalock.wiz.lock_settings_wizard.UniversalSettingsWizardActivity;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J18 and J19: the lock settings wizards run from the lock menu against the stand-in lock (stubs/lock);
 * what the user chose is on the lock afterwards and shows again on the next run.
 */
public class SettingsWizardTest extends AppHarness {

    /**
     * Address of the second lock. The rights test cuts this key's permissions. The wizard intent
     * and WizardKey take its lowercase form.
     */
    static final String BACK = "C8:01:00:00:00:02";


    // ------------------------------------------------------------------ J18 design 10

    @Test
    public void settingsWizardCalibratesAndSavesWhatTheUserChose() throws Exception {
        KeyChainSettings menu = menuNearLock(10);

        menu.onClickSettingsConfigureWizard(null);
        // The init screen reads the lock. startNext takes it at once, while next() below waits
        // until the lock has answered and the first wizard page has been started.
        WizardInitSettingsActivity init = startNext(menu, WizardInitSettingsActivity.class);
        BreakAndGoBackWizardActivity breakNGoBack = next(init, BreakAndGoBackWizardActivity.class);
        // Choosing yes here leads to auto calibration. The hold choice in the next test leads to
        // custom calibration instead.
        breakNGoBack.findViewById(R.id.breakNGoBAckYes).performClick();
        breakNGoBack.onClickNext(null);
        AutoCalibrationWizardActivity auto = next(breakNGoBack, AutoCalibrationWizardActivity.class);
        // The custom page starts only once auto calibration has ended on the lock, so isCalibrated
        // is checked after next() returns.
        auto.autoCalibrate(null);
        CustomCalibrationWizardActivity custom = next(auto, CustomCalibrationWizardActivity.class);
        assertTrue(lock.isCalibrated());
        custom.onClickNext(null);
        LockSettingsWizardActivity settings = throughAutounlock(next(custom, AutounlockWizardActivity.class));

        // On this firmware the first settings page is Turn&Go. Each onClickNext moves the pager
        // one page on, and page() waits until that page is the visible one.
        RadioGroup turnNGo = (RadioGroup) page(settings, LockSettingsTurnNGoWizardFragment.class).findViewById(R.id.radioGroupTurnNGo);
        turnNGo.check(R.id.radioTurnNGoOn);
        settings.onClickNext(null);
        ((SeekBar) page(settings, LockSettingsAutoLockTimerWizardFragment.class).findViewById(R.id.seekBarDegrees)).setProgress(6); // 60 s
        // Progress 6 on the timer bar becomes NCTime 60, both in the saved setup and in the log
        // entry checked below.
        settings.onClickNext(null);
        View speedPage = page(settings, LockSettingsLockSpeedWizardFragment.class);
        ((SeekBar) speedPage.findViewById(R.id.seekBarSpeed)).setProgress(1); // speed 2
        // The speed page's view is kept in speedPage, so its button can still be clicked after the
        // pager has moved on.
        settings.onClickNext(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the page follows the lock's adverts
        speedPage.findViewById(R.id.btnLockSpeed).performClick(); // saves, then tries the lock with that speed
        // The try is seen as exactly one unlatch. Only after that is the speed on the lock read,
        // at index 3 of the setup.
        waitWithClock(() -> lock.unlatches() == 1);
        assertEquals(2, lock.setup()[3]);
        // The last Next reaches the save page. save() then ends the wizard on the keychain.
        settings.onClickNext(null);
        save(settings);

        // Dir, Degrees, Mode, Speed, NCTime, Sound, TurnAndGo, UnlatchHold, Async
        assertEquals(Arrays.toString(new int[]{0, 9, 0, 2, 60, 1, 1, 0, 0}), Arrays.toString(lock.setup()));
        // Degrees 9 comes from the auto calibration, speed 2 and NCTime 60 from the bars, and
        // TurnAndGo 1 from the radio. UnlatchHold is 0 because yes was chosen above. The log is
        // read only once an entry for the front lock exists, and the last entry is taken as the
        // newest.
        waitFor(() -> !state().logsOf(FRONT).isEmpty());
        JsonObject logged = state().logsOf(FRONT).get(state().logsOf(FRONT).size() - 1).entry; // the motor settings event
        assertEquals(5, logged.get("eventid").getAsInt());
        assertEquals(9, logged.get("degress").getAsInt());
        assertEquals(2, logged.get("speed").getAsInt());
        assertEquals(60, logged.get("nctime").getAsInt());
        assertEquals(1, logged.get("turnandgo").getAsInt());

        // the next run reads the lock again and its pages show what was saved
        breakNGoBack = wizardFromMenu(menu, BreakAndGoBackWizardActivity.class);
        breakNGoBack.onClickNext(null); // Turn&Go is on: it is switched off on the lock for the calibration
        // On this second run the auto page is passed with onClickNext instead of autoCalibrate.
        auto = next(breakNGoBack, AutoCalibrationWizardActivity.class);
        auto.onClickNext(null);
        custom = startNext(auto, CustomCalibrationWizardActivity.class);
        custom.onClickNext(null);
        settings = throughAutounlock(startNext(custom, AutounlockWizardActivity.class));
        turnNGo = (RadioGroup) page(settings, LockSettingsTurnNGoWizardFragment.class).findViewById(R.id.radioGroupTurnNGo);
        // Each page must show what the first run chose: Turn&Go on, timer progress 6, speed
        // progress 1. This shows the pages are filled from the setup read back from the lock.
        assertEquals(R.id.radioTurnNGoOn, turnNGo.getCheckedRadioButtonId());
        settings.onClickNext(null);
        assertEquals(6, ((SeekBar) page(settings, LockSettingsAutoLockTimerWizardFragment.class).findViewById(R.id.seekBarDegrees)).getProgress());
        settings.onClickNext(null);
        assertEquals(1, ((SeekBar) page(settings, LockSettingsLockSpeedWizardFragment.class).findViewById(R.id.seekBarSpeed)).getProgress());
    }

    @Test
    public void holdingTheLatchIsExplainedAndLeadsToCustomCalibration() throws Exception {
        KeyChainSettings menu = menuNearLock(10);
        BreakAndGoBackWizardActivity breakNGoBack = wizardFromMenu(menu, BreakAndGoBackWizardActivity.class);
        breakNGoBack.findViewById(R.id.breakNGoBAckNo).performClick(); // hold the latch, 5 s at least
        ((SeekBar) breakNGoBack.findViewById(R.id.seekBarHoldTime)).setProgress(8);
        // With the hold option and progress 8, Next shows a dialog before any calibration page.
        // Its text is the format string filled with the product name and the hold time 8.
        breakNGoBack.onClickNext(null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView explanation = (TextView) shadowOf(dialog).getView().findViewById(R.id.force_open_dialog_text);
        assertEquals(breakNGoBack.getString(R.string.force_open_explanation_dialog, BuildFlavor.getProductName(), 8),
                explanation.getText().toString());
        // Confirming the dialog starts custom calibration, with the unlatchHold extra set to true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        CustomCalibrationWizardActivity custom = startNext(breakNGoBack, CustomCalibrationWizardActivity.class);
        assertTrue(custom.getIntent().getBooleanExtra("unlatchHold", false));

        custom.setOuterPosition(null); // locked position
        waitWithClock(lock::isCalibrated);
        custom.onClickNext(null);
        LockSettingsWizardActivity settings = throughAutounlock(next(custom, AutounlockWizardActivity.class));
        // Three Next clicks pass the Turn&Go, timer and speed pages unchanged, which reaches the
        // save page.
        settings.onClickNext(null);
        settings.onClickNext(null);
        settings.onClickNext(null);
        save(settings);
        // The hold time 8 chosen on the bar lands at index 7, UnlatchHold.
        assertEquals(8, lock.setup()[7]);
    }

    @Test
    public void cancellingWhileTheLockIsReadOpensNoWizardPage() throws Exception {
        KeyChainSettings menu = menuNearLock(10);
        lock.setAnswering(false); // slow to answer: the user gives up waiting
        menu.onClickSettingsConfigureWizard(null);
        WizardInitSettingsActivity init = startNext(menu, WizardInitSettingsActivity.class);
        // The waiting dialog is cancelled while the lock is silent. Answering is then turned back
        // on, so the read still completes after the cancel.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        lock.setAnswering(true);
        // The setup arriving in WizardKey shows the late answer did come in. Despite it, the init
        // screen must finish and start no page.
        waitWithClock(() -> WizardKey.getLockSetup() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the clean disconnect
        assertTrue(init.isFinishing());
        assertNull(shadowOf(init).getNextStartedActivity());
    }

    @Test
    public void lockThatDropsWhileItIsReadOffersARefresh() throws Exception {
        KeyChainSettings menu = menuNearLock(10);
        lock.setAnswering(false);
        menu.onClickSettingsConfigureWizard(null);
        WizardInitSettingsActivity init = startNext(menu, WizardInitSettingsActivity.class);
        // While the lock never answers, the read ends in the disconnect error alert instead of a
        // wizard page.
        waitWithClock(() -> init.getString(R.string.mwm_disconnect_error).equals(latestDialogMessage()));
        assertFalse(init.isFinishing()); // the alert stays until the user picks
        // The positive button hands REFRESH back to the caller and closes the init screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(WizardInitSettingsActivity.REFRESH, shadowOf(init).getResultCode());
        assertTrue(init.isFinishing());
    }

    @Test
    public void holdOnALockWhoseKeyIsGoneLeadsToDirectionAndAngle() {
        // WizardKey is filled by hand with an address, no key set through setPlcir, and a hold
        // time of 8. Confirming the hold dialog must then start the direction and angle wizard,
        // not custom calibration.
        WizardKey.clearInfo();
        WizardKey.setMac("c8:01:00:00:00:09");
        WizardKey.setLockSetup(new MWMDevice.LockSetup());
        WizardKey.getLockSetup().UnlatchHold = 8;
        BreakAndGoBackWizardActivity breakNGoBack = Robolectric.buildActivity(BreakAndGoBackWizardActivity.class).setup().get();
        breakNGoBack.onClickNext(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DirectionAndDegrees100SettingsWizardActivity.class.getName(),
                shadowOf(breakNGoBack).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheCalibrationPageRightAfterSettingAPositionLeavesTheScanOff() throws Exception {
        openKeychainNearLock();
        WizardKey.clearInfo();
        WizardKey.setMac(FRONT.toLowerCase());
        // The calibration page is built on its own, with only the address in WizardKey.
        ActivityController<CustomCalibrationWizardActivity> custom = Robolectric.buildActivity(CustomCalibrationWizardActivity.class).setup();
        custom.get().setOuterPosition(null);
        // The wait ends once the lock is calibrated and the progress dialog has closed, so the
        // pause comes right after the position is set.
        waitWithClock(() -> lock.isCalibrated() && !ShadowDialog.getLatestDialog().isShowing());
        custom.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Every LE scan callback still registered after the pause is checked. None may be an inner
        // class of the calibration page.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            assertNotEquals(CustomCalibrationWizardActivity.class, scan.getClass().getEnclosingClass());
        }
    }

    @Test
    public void directionAndAngleThatFailToSaveAreReportedAndNotTried() throws Exception {
        state().findLock(FRONT).mcu = "v2.1.3"; // firmware without calibration
        KeyChainSettings menu = menuNearLock(10);
        DirectionAndDegrees100SettingsWizardActivity direction = wizardFromMenu(menu, DirectionAndDegrees100SettingsWizardActivity.class);
        lock.dropLinks(16); // the save's first attempt and its 15 retries
        // Testing the angle first saves direction and angle, and every link attempt for that save
        // is dropped.
        direction.onClickTestLockAngle(null);
        String dropped = direction.getString(R.string.mwm_disconnect_error);
        // The wait ends on whichever comes first, the error alert or a latch, so a wrong outcome
        // fails on the asserts below instead of hanging.
        waitWithClock(() -> dropped.equals(latestDialogMessage()) || lock.latches() > 0);
        assertEquals(dropped, latestDialogMessage());
        assertEquals(0, lock.latches());
    }

    @Test
    public void oldLockSetsDirectionAndAngleAndTriesThem() throws Exception {
        state().findLock(FRONT).mcu = "v2.1.3"; // firmware without calibration
        KeyChainSettings menu = menuNearLock(10);
        DirectionAndDegrees100SettingsWizardActivity direction = wizardFromMenu(menu, DirectionAndDegrees100SettingsWizardActivity.class);
        // The right door choice becomes Dir 1 in the lock's setup.
        page(direction, ChooseLockDirectionFragment.class).findViewById(R.id.rightdoor).performClick();
        direction.onClickNext(null);
        direction.onClickNext(null);
        direction.onClickNext(null);
        View estimate = page(direction, EstimateDegreesAndTestFragment.class);
        estimate.findViewById(R.id.switchTurnDegrees).performClick(); // angle in degrees instead of turns
        ((SeekBar) estimate.findViewById(R.id.seekBarEstimateDegrees)).setProgress(19); // 200 degrees
        // In degrees mode, progress 19 shows 200 degrees and stores Degrees 20 on the lock. The
        // wait requires exactly one latch as the try.
        direction.onClickTestLockAngle(null);
        waitWithClock(() -> lock.latches() == 1);
        assertEquals(1, lock.setup()[0]);
        assertEquals(20, lock.setup()[1]);
        page(direction, SatisfiedWithDegreesFragment.class);
        direction.onBackPressed(); // the angle page again shows the angle chosen, not the nearest number of turns
        // waitWithClock(() -> true) lets queued main-thread work run, here the pager's move back
        // to the angle page.
        waitWithClock(() -> true);
        assertShowsDegrees(estimate, "200 " + direction.getString(R.string.degrees_symbol), 19);
        // Next on the angle page, then on the satisfied page, leads on to the autounlock pages.
        direction.onClickNext(null);
        waitWithClock(() -> true);
        direction.onClickNext(null);
        LockSettingsWizardActivity settings = throughAutounlock(next(direction, AutounlockWizardActivity.class));
        page(settings, LockSettingsAutoLockTimerWizardFragment.class); // no Turn&Go page on this firmware
        // Without the Turn&Go page the settings pager holds three pages: timer, speed and save.
        assertEquals(3, settings.fragmentObjects.length);

        // the next run reads the lock's direction and angle again
        direction = wizardFromMenu(menu, DirectionAndDegrees100SettingsWizardActivity.class);
        // The direction read back on the second run is the right door, 1.
        assertEquals(1, WizardKey.getLockSetup().getDir());
        direction.onClickNext(null);
        direction.onClickNext(null);
        direction.onClickNext(null);
        assertShowsDegrees(page(direction, EstimateDegreesAndTestFragment.class), "200 " + direction.getString(R.string.degrees_symbol), 19);
    }

    /**
     * Checks that the angle page shows the given text, keeps it visible, and has the bar at the
     * given progress. It is used both after going back and on a fresh run.
     */
    static void assertShowsDegrees(View estimatePage, String text, int progress) {
        TextView degrees = (TextView) estimatePage.findViewById(R.id.textViewDegrees);
        assertEquals(text, degrees.getText().toString());
        assertEquals(View.VISIBLE, degrees.getVisibility());
        assertEquals(progress, ((SeekBar) estimatePage.findViewById(R.id.seekBarEstimateDegrees)).getProgress());
    }

    @Test
    public void settingsPagesFollowTheKeysRightsAndTheLocksFirmware() throws Exception {
        state().findLock(FRONT).mcu = "v2.1.5"; // calibrates, but has no Turn&Go
        state().findLink(USER, BACK).permissions = 3; // may not change the lock's settings
        logIn(USER, PASSWORD);
        // Both known keys must be loaded, FRONT and BACK, before either is used.
        launch();
        waitFor(() -> KeyManager.getInstance().getKnownKeys(app).size() == 2);

        // settingsOf builds the settings pages straight from WizardKey, skipping the menu and the
        // autounlock pages.
        LockSettingsWizardActivity old = settingsOf(FRONT);
        // The firmware has no Turn&Go, so the three pages start with the timer.
        assertEquals(Arrays.asList(LockSettingsAutoLockTimerWizardFragment.class, LockSettingsLockSpeedWizardFragment.class,
                LockSettingsSaveSettingsWizardFragment.class), classes(old.fragmentObjects));
        ViewGroup radios = (ViewGroup) page(old, LockSettingsAutoLockTimerWizardFragment.class).findViewById(R.id.progressRadios);
        assertEquals(5, radios.getChildCount()); // direction/calibration, autounlock x2, timer, speed, save: the wizard's steps
        // Index 2 is the third radio, which is checked while the timer page shows.
        assertTrue(((CompoundButton) radios.getChildAt(2)).isChecked());

        // The init screen is started directly with BACK's lowercase address in the intent it
        // reads.
        WizardInitSettingsActivity init = Robolectric.buildActivity(WizardInitSettingsActivity.class,
                new Intent().putExtra(WizardInitSettingsActivity.MAC_INTENT, BACK.toLowerCase())).setup().get();
        LockSettingsWizardActivity guest = throughAutounlock(startNext(init, AutounlockWizardActivity.class));
        // With the cut rights, only the save page remains.
        assertEquals(Arrays.asList(LockSettingsSaveSettingsWizardFragment.class), classes(guest.fragmentObjects));
        View savePage = page(guest, LockSettingsSaveSettingsWizardFragment.class);
        assertEquals(View.INVISIBLE, savePage.findViewById(R.id.llCongratulationsView).getVisibility());
        savePage.findViewById(R.id.btnSaveSettings).performClick(); // back to the keychain, the lock untouched
        assertEquals(KeychainPagerActivity2.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsPagesGoOnAfterTheScreenIsTurned() throws Exception {
        logIn(USER, PASSWORD);
        launch();
        waitFor(() -> KeyManager.getInstance().getKnownKeys(app).size() == 2);
        // settingsOf is used only to fill WizardKey. Its activity is finished, so the one built
        // next is the only settings screen.
        settingsOf(FRONT).finish();
        ActivityController<LockSettingsWizardActivity> turned = Robolectric.buildActivity(LockSettingsWizardActivity.class).setup();
        page(turned.get(), LockSettingsTurnNGoWizardFragment.class);

        // recreate() mimics turning the screen. Next on the new instance must still move its pager
        // from Turn&Go to the timer page.
        turned.recreate().get().onClickNext(null);
        page(turned.get(), LockSettingsAutoLockTimerWizardFragment.class);
    }

    @Test
    public void lockSetupGoesToBytesAndBackInTheOrderTheLogNamesIt() {
        // Offset 1 skips the reply's leading byte. Each getter reads its field from the next
        // position in order.
        MWMDevice.LockSetup setup = new MWMDevice.LockSetup();
        // a 01 06 reply: one leading byte, then invert, degrees, mode, speed, nctime, sound, turnandgo, unlatchhold, async
        setup.setFromPayload(new int[]{0, 1, 27, 2, 4, 120, 1, 1, 8, 0}, 1);
        assertEquals(1, setup.getDir());
        assertEquals(27, setup.getDegrees());
        assertEquals(2, setup.getMode());
        assertEquals(4, setup.getSpeed());
        assertEquals(120, setup.getNCTime());
        assertEquals(1, setup.getSound());
        assertEquals(1, setup.getTurnAndGo());
        assertEquals(8, setup.getUnlatchHold());
        // getPayload writes back only the nine fields, without the leading byte, in the order they
        // were read, so reading and writing round-trip.
        assertEquals("[1, 27, 2, 4, 120, 1, 1, 8, 0]", Arrays.toString(setup.getPayload()));
    }

    // ------------------------------------------------------------------ J19 universal modules

    @Test
    public void universalModuleSettingsAreReadChangedAndWritten() throws Exception {
        // Design 11 leads from the init screen to the universal module page instead of
        // break-and-go-back.
        KeyChainSettings menu = menuNearLock(11);
        menu.onClickSettingsConfigureWizard(null);
        UniversalSettingsWizardActivity universal = startNext(startNext(menu, WizardInitSettingsActivity.class),
                UniversalSettingsWizardActivity.class);
        TextView time = (TextView) universal.findViewById(R.id.textViewUniversalTime);
        // The page shows time 0 once the lock's universal setup has been read.
        waitWithClock(() -> universal.getString(R.string.universal_time_value, 0).equals(time.getText().toString()));

        ((SeekBar) universal.findViewById(R.id.seekBarUniversalTime)).setProgress(30);
        universal.findViewById(R.id.radioUniversalModeToggle).performClick();
        universal.onClickNext(null);
        // The chosen time 30 and toggle mode 1 are already in the lock's first two universal bytes
        // when the settings pages open, before save.
        LockSettingsWizardActivity settings = throughAutounlock(next(universal, AutounlockWizardActivity.class));
        assertEquals("[30, 1]", Arrays.toString(Arrays.copyOf(lock.universalV1(), 2)));
        save(settings);

        // The second run must show the saved time 30 and the toggle mode checked.
        menu.onClickSettingsConfigureWizard(null);
        UniversalSettingsWizardActivity again = startNext(startNext(menu, WizardInitSettingsActivity.class),
                UniversalSettingsWizardActivity.class);
        TextView timeAgain = (TextView) again.findViewById(R.id.textViewUniversalTime);
        waitWithClock(() -> again.getString(R.string.universal_time_value, 30).equals(timeAgain.getText().toString()));
        assertEquals(R.id.radioUniversalModeToggle, ((RadioGroup) again.findViewById(R.id.radioGroupUniversalMode)).getCheckedRadioButtonId());
    }

    @Test
    public void universal2ModuleSettingsAreReadChangedAndSavedOnTheLastPage() throws Exception {
        // Design 12 leads to the two-relay universal page.
        KeyChainSettings menu = menuNearLock(12);
        menu.onClickSettingsConfigureWizard(null);
        Universal2SettingsWizardActivity universal = startNext(startNext(menu, WizardInitSettingsActivity.class),
                Universal2SettingsWizardActivity.class);
        TextView time3 = (TextView) universal.findViewById(R.id.textViewRelay3Time);
        waitWithClock(() -> universal.getString(R.string.universal_time_value, 0).equals(time3.getText().toString()));

        universal.findViewById(R.id.radioUniversal2ModeSeparate).performClick();
        // Separate mode becomes 1, relay 2's state becomes 1, and relay 3's time becomes 45. All
        // other relay fields stay 0.
        universal.findViewById(R.id.checkBoxRelay2State).performClick();
        ((SeekBar) universal.findViewById(R.id.seekBarRelay3Time)).setProgress(45);
        universal.onClickNext(null);
        LockSettingsWizardActivity settings = throughAutounlock(startNext(universal, AutounlockWizardActivity.class));
        // Here the values are checked only after save, the last page.
        save(settings);
        // mode, then state and time of each relay
        assertEquals("[1, 0, 0, 1, 0, 0, 45]", Arrays.toString(Arrays.copyOf(lock.universalV2(), 7)));

        // The second run must show relay 3's time 45, separate mode, and relay 2's state checked.
        menu.onClickSettingsConfigureWizard(null);
        Universal2SettingsWizardActivity again = startNext(startNext(menu, WizardInitSettingsActivity.class),
                Universal2SettingsWizardActivity.class);
        TextView time3Again = (TextView) again.findViewById(R.id.textViewRelay3Time);
        waitWithClock(() -> again.getString(R.string.universal_time_value, 45).equals(time3Again.getText().toString()));
        assertEquals(R.id.radioUniversal2ModeSeparate, ((RadioGroup) again.findViewById(R.id.radioGroupUniversal2Mode)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxRelay2State)).isChecked());
    }

    @Test
    public void leavingBeforeTheUniversal2SaveEndsGoesNowhere() throws Exception {
        // The design is set both on the server and on the lock. WizardKey is then filled by hand
        // with the key and a seven-byte Universal2 setup of zeros.
        state().findLock(FRONT).designId = 12;
        openKeychainNear(StandInLock.install(FRONT, FRONT_SLEK, 12));
        WizardKey.clearInfo();
        WizardKey.setMac(FRONT.toLowerCase());
        WizardKey.setPlcir(KeyManager.getInstance().getKnownKey(FRONT.toLowerCase(), app));
        WizardKey.setmUmv2(new MWMDevice.Universal2Setup(new byte[7]));
        ActivityController<LockSettingsWizardActivity> settings = Robolectric.buildActivity(LockSettingsWizardActivity.class).setup();
        page(settings.get(), LockSettingsSaveSettingsWizardFragment.class).findViewById(R.id.btnSaveSettings).performClick();
        // The screen is torn down right after save is clicked, while the save is still running.
        // The test passes if the dialog closes without an exception.
        settings.pause().stop().destroy();
        waitWithClock(() -> !ShadowDialog.getLatestDialog().isShowing()); // the save's disconnect finds no screen
    }

    // ------------------------------------------------------------------ helpers

    /** Logged in as demo, the front door (of this design) in range, the lock menu open on it. */
    KeyChainSettings menuNearLock(int designId) throws Exception {
        // The server's design is set before the lock is installed, so both report the same design.
        state().findLock(FRONT).designId = designId;
        lock = StandInLock.install(FRONT, FRONT_SLEK, designId);
        // Android requires location permission for Bluetooth LE scans, so it is granted before the
        // app starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn(USER, PASSWORD);
        pager = launch();
        // The wait needs both keys loaded and the keychain pager showing the unlatch button. Only
        // then is the lock placed in range.
        waitWithClock(() -> KeyManager.getInstance().getKnownKeys(app).size() == 2 && pager.findViewById(R.id.btnUnlatch) != null);
        lock.placeInRange();
        // The menu is opened by clicking its label text in the pager's window.
        clickText(pager.getWindow().getDecorView(), pager.getString(R.string.label_keychain_menu));
        KeyChainSettings menu = startNext(pager, KeyChainSettings.class);
        // The menu must be for the front lock, in lowercase, as the wizard expects.
        assertEquals(FRONT.toLowerCase(), menu.getIntent().getStringExtra("extra_mac_address"));
        return menu;
    }

    /** Opens the settings wizard from the lock menu; once the lock is read, its first page. */
    <T extends Activity> T wizardFromMenu(KeyChainSettings menu, Class<T> firstPage) throws Exception {
        // The init screen is started at once. next() then waits for the lock's answer before
        // taking the first page.
        menu.onClickSettingsConfigureWizard(null);
        return next(startNext(menu, WizardInitSettingsActivity.class), firstPage);
    }

    /** Waits until the activity started the next one (the lock answered), then starts it. */
    <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so startNext can still take it
        // afterwards.
        waitWithClock(() -> shadowOf(from).peekNextStartedActivity() != null);
        // An intent with no component fails here, and the message names the intent that was
        // started.
        assertNotNull("started " + shadowOf(from).peekNextStartedActivity(), shadowOf(from).peekNextStartedActivity().getComponent());
        return startNext(from, expected);
    }

    /** Passes the two autounlock pages (issue 9 covers what they do) on to the settings pages. */
    LockSettingsWizardActivity throughAutounlock(AutounlockWizardActivity autounlock) throws Exception {
        // Two Next clicks pass the two autounlock pages. The wait between them lets the pager
        // scroll before the second click.
        autounlock.onClickNext(null);
        waitWithClock(() -> true); // the pager scrolls to the second page
        autounlock.onClickNext(null);
        return next(autounlock, LockSettingsWizardActivity.class);
    }

    /** The settings pages for this lock as the autounlock pages open them, the lock's setup already read. */
    LockSettingsWizardActivity settingsOf(String mac) {
        // clearInfo first, so nothing from an earlier run carries over. An empty LockSetup counts
        // as the read setup.
        WizardKey.clearInfo();
        WizardKey.setMac(mac.toLowerCase());
        WizardKey.setPlcir(KeyManager.getInstance().getKnownKey(mac.toLowerCase(), app));
        WizardKey.setLockSetup(new MWMDevice.LockSetup());
        return Robolectric.buildActivity(LockSettingsWizardActivity.class).setup().get();
    }

    /**
     * Maps each page object to its class, in order, so the page list can be compared to an
     * expected list. An empty array gives an empty list.
     */
    static List<Class<?>> classes(Object[] pages) {
        List<Class<?>> classes = new ArrayList<>();
        for (Object page : pages) {
            classes.add(page.getClass());
        }
        return classes;
    }

    /** Clicks the save page's button; the wizard ends on the keychain. */
    void save(LockSettingsWizardActivity settings) throws Exception {
        // next() then waits until the save has started the keychain, and starts it.
        page(settings, LockSettingsSaveSettingsWizardFragment.class).findViewById(R.id.btnSaveSettings).performClick();
        next(settings, KeychainPagerActivity2.class);
    }

    /** The view of the wizard page of this class, once the pager shows it. */
    static View page(FragmentActivity a, Class<? extends Fragment> page) throws Exception {
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        final View[] found = new View[1];
        waitWithClock(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // Null entries are skipped. Requiring getUserVisibleHint picks the page the pager
                // shows, not a neighbour it keeps loaded.
                if (f != null && page.isInstance(f) && f.getView() != null && f.getUserVisibleHint()) {
                    found[0] = f.getView();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }


}
