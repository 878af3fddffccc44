package dk.prirevel.danalock.keys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import java.time.Duration;

import dk.prirevel.danalock.AccessoriesActivity;
import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.EditUserActivity;
import dk.prirevel.danalock.wiz.InstallGuideActivity;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;
import dk.prirevel.danalock.wiz.home_control.SmartHomeSettings;
import stubs.backend.State;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock menu (KeyChainSettings) and what it leads to: remote operation, event log, deleting, the other rows. */
public class LockMenuTest extends AppHarness {


    @Test
    public void remoteUnlockAndLockOfALockOutOfRangeGoThroughTheBridge() throws Exception {
        KeychainPagerActivity2 pager = keychain();
        String mac = KeyManager.getInstance().getKnownKeys(app).get(0).getMac();

        pager.onClickBtnUnlatch(pager.findViewById(R.id.btnUnlatch));
        confirm();
        // Each command is awaited before the next, so the bridge records them in click order.
        waitFor(() -> state().bridgeCommands.size() == 1);
        pager.onClickBtnLatch(pager.findViewById(R.id.btnLatch));
        confirm();
        waitFor(() -> state().bridgeCommands.size() == 2);

        assertEquals("unlock", state().bridgeCommands.get(0).command);
        assertEquals("lock", state().bridgeCommands.get(1).command);
        // The bridge records the mac in upper case.
        assertEquals(mac.toUpperCase(), state().bridgeCommands.get(1).mac);
        assertEquals(USER, state().bridgeCommands.get(1).user);
    }

    @Test
    public void aLockThatWasSeenAndHasLeftIsUnlockedThroughTheBridge() throws Exception {
        openKeychainNearLock();
        lock.outOfRange();
        // 33 seconds of looper time pass with the lock gone, long enough for the page to grey out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33)); // the page greys out
        int connections = lock.connectionCount();

        pager.onClickBtnUnlatch(pager.findViewById(R.id.btnUnlatch));
        // The confirmation names the lock for a remote unlock.
        assertEquals(pager.getString(R.string.remote_unlock, "Front door"), latestDialogMessage());
        confirm();
        waitFor(() -> state().bridgeCommands.size() == 1);
        idle();
        // No new BLE connection was tried: the unlock went only through the bridge.
        assertEquals(connections, lock.connectionCount());
    }

    @Test
    public void eventLogListsLockedUnlockedAutoUnlockedAndSettingsWithUserAndTime() throws Exception {
        KeyChainSettings menu = menuOf(keychain());
        // The menu gets the lock's mac as an intent extra.
        String mac = menu.getIntent().getStringExtra("extra_mac_address");
        int[] events = {1, 2, 3, 5};
        for (int i = 0; i < events.length; i++) {
            // Event ids 1, 2, 3 and 5 are stored with phone times 1500000000 to 1500000003, one
            // second apart.
            uploaded(mac, "{\"mac\":\"" + mac + "\",\"eventid\":" + events[i] + ",\"phonetime\":" + (1500000000 + i) + ",\"tsmb\":0}");
        }
        // An entry carrying hci_err and lock_err, with the latest phone time.
        uploaded(mac, "{\"mac\":\"" + mac + "\",\"eventid\":2,\"phonetime\":1500000009,\"tsmb\":0,\"hci_err\":133,\"lock_err\":1}");

        clickRow(menu, R.string.label_settings_log);
        ShowLogEventsForLockActivity log = startNext(menu, ShowLogEventsForLockActivity.class);
        ListView list = (ListView) log.findViewById(R.id.listViewLogList);
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(4, list.getAdapter().getCount()); // the error entry is left out; newest first
        // Newest first: row 0 is event 5 at 1500000003, then 3, 2 and 1.
        int[] icons = {R.drawable.log_settings_icon, R.drawable.log_auto_unlocked_icon, R.drawable.log_unlocked_icon, R.drawable.log_locked_icon};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = (ImageView) row.findViewById(R.id.imageViewEventTypeIcon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals("DemoUser", ((TextView) row.findViewById(R.id.textViewUser)).getText().toString());
            // Row i has phone time 1500000003 - i seconds; it is compared with DateUtils output
            // for those milliseconds and that flag value, so the check follows the test's locale.
            assertEquals(DateUtils.formatDateTime(log, (1500000003L - i) * 1000L, 163859),
                    ((TextView) row.findViewById(R.id.textViewTime)).getText().toString());
        }
        assertEquals(log.getString(R.string.lock_event_for, "Front door"), title(log));
    }

    @Test
    public void anEmptyEventLogSaysSo() throws Exception {
        ShowLogEventsForLockActivity log = startNext(clickRow(menuOf(keychain()), R.string.label_settings_log),
                ShowLogEventsForLockActivity.class);

        // Loading ends when the progress overlay is hidden; only then is the title final.
        waitFor(() -> log.findViewById(R.id.thinkingRingOverlay).getVisibility() == View.GONE);

        assertEquals(log.getString(R.string.lock_event_empty_for, "Front door"), title(log));
    }

    @Test
    public void anEventLogThatCannotBeFetchedStopsLoadingAndSaysSo() throws Exception {
        KeyChainSettings menu = menuOf(keychain());
        // Stopping the server after the menu opened makes the log fetch fail.
        server.stop();
        ShowLogEventsForLockActivity log = startNext(clickRow(menu, R.string.label_settings_log), ShowLogEventsForLockActivity.class);

        waitFor(() -> log.findViewById(R.id.thinkingRingOverlay).getVisibility() == View.GONE);
        assertEquals(log.getString(R.string.network_error_text), latestDialogMessage());
    }

    @Test
    public void deletingALockOutOfReachDeletesItOnTheServerAndItsPageIsGone() throws Exception {
        state().findLock(FRONT).mcu = "v2.1.5"; // a firmware the app does not reset over BLE
        KeychainPagerActivity2 pager = keychain();
        KeyChainSettings menu = menuOf(pager);
        assertEquals(FRONT, menu.getIntent().getStringExtra("extra_mac_address").toUpperCase());

        // The delete row asks for confirmation; the test ticks the dialog's checkbox before
        // pressing the positive button.
        clickRow(menu, R.string.label_settings_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.editTextLockName)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(menu::isFinishing);
        // The pager gets the menu's result through the intent menuOf recorded, as Android would
        // deliver it.
        shadowOf(pager).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        idle();

        assertNull(state().findLock(FRONT));
        assertEquals(1, KeyManager.getInstance().getKnownKeys(app).size());
        // The deleted key's page is gone, leaving one.
        assertEquals(1, pagerCount(pager));
    }

    @Test
    public void deletingALockInRangeResetsItsKeyOverBleThenDeletesItOnTheServer() throws Exception {
        StandInLock lock = StandInLock.install(FRONT, "EBESExQVFhcYGRobHB0eHw==").placeInRange();
        KeychainPagerActivity2 pager = keychain();
        // waitWithClock advances the clock until the lock state text appears, which happens once
        // the lock has been seen in range.
        waitWithClock(() -> pager.findViewById(R.id.textLockState).getVisibility() == View.VISIBLE); // seen in range
        KeyChainSettings menu = menuOf(pager);
        assertEquals(FRONT, menu.getIntent().getStringExtra("extra_mac_address").toUpperCase());

        clickRow(menu, R.string.label_settings_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.editTextLockName)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resetting the key over BLE takes looper time, so the clock is advanced while waiting for
        // the menu to close.
        waitWithClock(menu::isFinishing);
        shadowOf(pager).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        idle();

        assertFalse(lock.isInstalled()); // the lock forgot its key and is back in inclusion mode
        assertTrue(lock.isInInclusionMode());
        assertNull(state().findLock(FRONT));
        assertEquals(1, KeyManager.getInstance().getKnownKeys(app).size());
        assertEquals(1, pagerCount(pager));
    }

    @Test
    public void menuRowsOpenWhatTheyName() throws Exception {
        KeyChainSettings menu = menuOf(keychain());
        // Each pair is a row label and the activity its click must start.
        Object[][] rows = {
                {R.string.label_settings_share, EditUserActivity.class},
                {R.string.label_settings_log, ShowLogEventsForLockActivity.class},
                {R.string.label_settings_configure, WizardInitSettingsActivity.class},
                {R.string.label_settings_smart_home, SmartHomeSettings.class},
                {R.string.label_settings_accessories, AccessoriesActivity.class},
                {R.string.label_settings_add_new_lock, InstallGuideActivity.class}};
        for (Object[] row : rows) {
            clickRow(menu, (Integer) row[0]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }

        clickRow(menu, R.string.label_settings_guides);
        Intent guide = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        // The guides row opens a view intent on a URL kept as a string resource.
        assertEquals(menu.getString(R.string.mounting_video_all3), guide.getDataString());

        clickRow(menu, R.string.label_settings_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After logout is confirmed, the menu ends with LOGOUT_CODE for the pager to act on.
        assertEquals(KeyChainSettings.LOGOUT_CODE, shadowOf(menu).getResultCode());
    }

    @Test
    public void refreshRowFetchesKeysAndTellsTheKeychainToReload() throws Exception {
        KeyChainSettings menu = menuOf(keychain());
        state().addLock("C8:01:00:00:00:09", new byte[16], USER, "Garage", "v2.1.6", 10);

        clickRow(menu, R.string.label_settings_refresh_keys);
        waitFor(menu::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        // The result carries "reload" under extra_reload_keys, which tells the keychain to reload.
        assertEquals("reload", shadowOf(menu).getResultIntent().getStringExtra("extra_reload_keys"));
        assertEquals(3, KeyManager.getInstance().getKnownKeys(app).size());
    }

    @Test
    public void anHttpErrorIsShownInADialog() throws Exception {
        KeychainPagerActivity2 pager = keychain();
        // Requests now go to a path on the stub server that answers 404.
        RestAdapterBuilder.saveAlternateUrl(server.url() + "/gone", app); // the server answers 404 there

        pager.onClickBtnUnlatch(pager.findViewById(R.id.btnUnlatch));
        AlertDialog asked = confirm();
        // confirm() returns the confirmation dialog, so the wait ends only once a different
        // dialog, the error, has appeared.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);

        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        // The error title is the network error headline followed by " 2".
        assertEquals(app.getString(R.string.network_error_headline) + " 2", title);
        assertTrue(state().bridgeCommands.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private Intent menuIntent;

    /** Logs in as the owner and opens the keychain once its keys are there. */
    private KeychainPagerActivity2 keychain() throws Exception {
        logIn(USER, PASSWORD);
        KeychainPagerActivity2 pager = launch();
        // Waits for both key pages and the unlatch button, so callers can click it straight away.
        waitFor(() -> pagerCount(pager) == 2 && pager.findViewById(R.id.btnUnlatch) != null);
        return pager;
    }

    private KeyChainSettings menuOf(KeychainPagerActivity2 pager) {
        clickText(pager.getWindow().getDecorView(), pager.getString(R.string.label_keychain_menu));
        // peek leaves the started intent in the shadow's queue, so startNext can still take it;
        // the copy kept in menuIntent is used later for receiveResult.
        menuIntent = shadowOf(pager).peekNextStartedActivity();
        return startNext(pager, KeyChainSettings.class);
    }

    private static int pagerCount(KeychainPagerActivity2 pager) {
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) pager.findViewById(R.id.keyChainPager);
        // Returns 0 while the pager has no adapter, so polling can start before the keys load.
        return vp.getAdapter() == null ? 0 : vp.getAdapter().getCount();
    }

    private static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Presses the positive button of the latest dialog and returns that dialog, so callers can
        // tell later dialogs from it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static Activity clickRow(Activity a, int label) {
        clickText(a.getWindow().getDecorView(), a.getString(label));
        // Returns the activity so the call can be nested, as startNext(clickRow(...)) does.
        return a;
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewLogsTitle)).getText().toString();
    }

    /** Stores an event as the server's app.log does for an upload by the owner's phone. */
    private void uploaded(String mac, String json) {
        // Builds a log entry straight into the server state, attributed to the owner, with
        // received set to the current time in seconds.
        State.LogEntry e = new State.LogEntry();
        e.mac = State.normMac(mac);
        e.user = USER;
        e.received = System.currentTimeMillis() / 1000;
        e.entry = new JsonParser().parse(json).getAsJsonObject();
        // Entries are grouped per normalised mac; the first entry for a mac creates its list.
        state().lockLogs.computeIfAbsent(e.mac, k -> new java.util.ArrayList<>()).add(e);
    }
}
