package dk.prirevel.danalock;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;


import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.models.PLCIR;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J8-J10 and J15 through the keychain page and the app's own BLE code, against the stand-in lock
 * (stubs/lock); then the handshake's error paths.
 */
public class LockOperationTest extends AppHarness {



    /** The state text the page shows, or "grey" for the greyed-out ring. */
    String shown() {
        // Callers make sure stateText() is non-null first, either in the wait condition or through
        // the setup wait.
        TextView t = stateText();
        if (t.getVisibility() == View.VISIBLE) {
            return t.getText().toString();
        }
        // When the text is hidden, the ring drawable's resource tells the grey out-of-range ring
        // apart; any other drawable returns "?" so that comparisons fail.
        ImageView ring = (ImageView) frontPage().findViewById(R.id.imgBtnKeyRingGradient);
        return shadowOf(ring.getDrawable()).getCreatedFromResId() == R.mipmap.keyring_grey_out_off_range ? "grey" : "?";
    }

    /**
     * Taken from resources so the tests follow the app's own wording.
     */
    String latched() {
        return pager.getString(R.string.lock_state_latched);
    }

    String unlatched() {
        return pager.getString(R.string.lock_state_unlatched);
    }

    /** The page's state comes from the lock's latest advert; the buttons act on it. */
    void waitUntilShown(String state) throws Exception {
        // Moves the clock while waiting, because the page changes only when a new advert is
        // handled.
        waitWithClock(() -> stateText() != null && state.equals(shown()));
    }

    // ------------------------------------------------------------------ J8 lock state from adverts

    @Test
    public void pageShowsTheAdvertisedStateAndGreysOutOfRange() throws Exception {
        // Set before the keychain opens so the page is built for a key without remote use.
        state().findLink(USER, FRONT).canRemote = 0; // a key with remote use shows the remote option instead
        openKeychainNearLock();
        assertEquals(latched(), shown());

        lock.outOfRange();
        // Advances the main looper 33 seconds of clock time without real waiting; after that the
        // page must show the grey ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
        assertEquals("grey", shown());
    }

    @Test
    public void scanRecordThatFillsItsBufferIsSplitIntoItsEntries() {
        // Two length-prefixed advert entries, [2, 1, 6] and [3, 9, 'L', 'k']; the second ends
        // exactly at the buffer's end and must still be counted.
        assertEquals(2, KeysUtils.FormatScanRecord(new byte[]{2, 1, 6, 3, 9, 'L', 'k'}).size());
    }

    // ------------------------------------------------------------------ J9 unlock, event upload

    @Test
    public void unlatchOpensTheLockAndThePageFollows() throws Exception {
        openKeychainNearLock();
        pager.onClickBtnUnlatch(null);
        waitWithClock(() -> !lock.isLatched());
        waitUntilShown(unlatched());
        assertEquals(1, lock.unlatches());
    }

    @Test
    public void unlatchEventIsUploadedAndKeptPerLock() throws Exception {
        openKeychainNearLock();
        pager.onClickBtnUnlatch(null);
        // The event upload runs over HTTP, so the test waits for the backend to hold the log.
        waitWithClock(() -> !state().logsOf(FRONT).isEmpty());
        JsonObject entry = state().logsOf(FRONT).get(0).entry;
        assertEquals(2, entry.get("eventid").getAsInt());
        assertEquals(1, entry.get("unlatchcount").getAsInt());
        assertEquals(lock.battery(), entry.get("batterylevel").getAsInt());
        assertEquals(lock.lockTime(), entry.get("locktime").getAsLong());
        // The second seeded lock must get no entry, so logs are kept per MAC.
        assertTrue(state().logsOf("C8:01:00:00:00:02").isEmpty());
    }

    // ------------------------------------------------------------------ J10 lock, toggle, force open

    @Test
    public void toggleLatchAndForceOpenDriveTheLock() throws Exception {
        openKeychainNearLock();
        // The page shows latched here, so the toggle must unlatch.
        pager.onClickBtnLatchUnLatch(null); // shown latched: the toggle unlatches
        waitWithClock(() -> !lock.isLatched());
        waitUntilShown(unlatched());

        pager.onClickBtnLatch(null);
        waitWithClock(lock::isLatched);
        waitUntilShown(latched());

        pager.onClickBtnForceUnlatch(null);
        waitWithClock(() -> !lock.isLatched());
        waitUntilShown(unlatched());
        // Tally: the toggle and the force open each unlatched once, and the lock button latched
        // once.
        assertEquals(1, lock.latches());
        assertEquals(2, lock.unlatches());
    }

    // ------------------------------------------------------------------ J15 debug command line

    @Test
    public void debugCommandLineReachesTheLock() throws Exception {
        // Set before the keychain opens so the page builds the command row as it would in a debug
        // build.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // PCDebug.isDebugger: a debug build
        openKeychainNearLock();
        assertEquals(View.VISIBLE, pager.findViewById(R.id.rlCustomCMD).getVisibility());
        ((EditText) pager.findViewById(R.id.editTextCmdLine)).setText("0C0100"); // lock command: unlatch
        pager.onClickCmdLineGo(null);
        waitWithClock(() -> !lock.isLatched());
        assertEquals(1, lock.unlatches());
    }

    // ------------------------------------------------------------------ handshake error paths

    @Test
    public void keyTheLockDoesNotAcceptEndsInTheErrorDialog() throws Exception {
        openKeychainNear(StandInLock.install(FRONT, "AAECAwQFBgcICQoLDA0ODw==")); // not the SLEK the server knows
        pager.onClickBtnUnlatch(null);
        waitWithClock(() -> pager.getString(R.string.mwm_encryption_error).equals(latestDialogMessage()));
        assertTrue(lock.isLatched());
        // The lock counts one rejected handshake and stays latched.
        assertEquals(1, lock.errors());
    }

    @Test
    public void badChallengeEndsInTheErrorDialog() throws Exception {
        openKeychainNearLock();
        PLCIR key = KeyManager.getInstance().getKnownKey(FRONT.toLowerCase(), app);
        key.setPLEK("AAECAwQFBgcICQoLDA0ODw=="); // the phone's PLEK no longer matches the payload's
        KeyManager.getInstance().saveKey(key, app);
        pager.onClickBtnUnlatch(null);
        waitWithClock(() -> pager.getString(R.string.mwm_encryption_error).equals(latestDialogMessage()));
        assertTrue(lock.isLatched());
    }

    @Test
    public void lockThatNeverAnswersIsRetriedThenReported() throws Exception {
        openKeychainNearLock();
        // The lock stops replying; the clock-driven wait lets every retry run.
        lock.setAnswering(false);
        pager.onClickBtnUnlatch(null);
        waitWithClock(() -> pager.getString(R.string.mwm_disconnect_error).equals(latestDialogMessage()));
        assertEquals(16, lock.connectionCount()); // the first attempt and 15 retries
        assertTrue(lock.isLatched());

        // Switching replies back on shows that the failed run left no state that blocks the next
        // operation.
        lock.setAnswering(true); // the next operation goes through
        pager.onClickBtnUnlatch(null);
        waitWithClock(() -> !lock.isLatched());
    }

    @Test
    public void droppedLinksAreReconnectedAndTheSessionRestarts() throws Exception {
        openKeychainNearLock();
        // Three dropped links plus the one that succeeds make the four connections asserted below.
        lock.dropLinks(3);
        pager.onClickBtnUnlatch(null);
        waitWithClock(() -> !lock.isLatched());
        assertEquals(4, lock.connectionCount());
        assertEquals(1, lock.unlatches());
    }

    @Test
    public void linkThatKeepsDroppingGivesUpAfterFifteenRetries() throws Exception {
        openKeychainNearLock();
        // More drops than the retry limit, so connections stop at 16 and the disconnect dialog
        // appears.
        lock.dropLinks(100);
        pager.onClickBtnUnlatch(null);
        waitWithClock(() -> pager.getString(R.string.mwm_disconnect_error).equals(latestDialogMessage()));
        assertEquals(16, lock.connectionCount());
        assertTrue(lock.isLatched());
    }
}
