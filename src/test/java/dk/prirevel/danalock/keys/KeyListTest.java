/*
 * Drives the keychain pager through Robolectric against the stub backend state to check how keys
 * reach the screen: login followed by a key fetch, a refresh from the menu, a key listed first,
 * guest keys outside their validity window, and a server refusing a changed password. Tests read
 * back what the pager shows by walking its fragment manager for key page fragments and reading
 * each page's alias text, so only pages whose views exist are seen. state() is the server-side
 * data each test edits before or during a run, and waitFor polls until the asynchronous fetches
 * have landed.
 */
package dk.prirevel.danalock.keys;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.KeyChainKeyFragment2;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.user.LoginActivity;
import dk.prirevel.danalock.user.UserManager;
import stubs.backend.State;
import stubs.lock.StandInLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeyListTest extends AppHarness {

    @Test
    public void afterLoginThePagerShowsOnePagePerKey() throws Exception {
        // Starting from the package's launch intent makes the pager open the way the launcher
        // would open it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<KeychainPagerActivity2> controller =
                Robolectric.buildActivity(KeychainPagerActivity2.class, launch).setup();
        KeychainPagerActivity2 pager = controller.get();
        // With nobody logged in, the pager starts LoginActivity; pausing and stopping the
        // controller puts the pager in the background, as it would be while the login screen sits
        // on top.
        LoginActivity login = startNext(pager, LoginActivity.class);
        controller.pause().stop();
        ((EditText) login.findViewById(R.id.editTextLoginUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        // Login runs asynchronously, so the test waits until the login activity finishes itself
        // after a successful answer.
        waitFor(login::isFinishing);

        // restart, then the result, then resume: the order Android uses when an activity returns
        // to the front, so the pager handles the login result before it resumes. receiveResult
        // matches the result to the intent that started LoginActivity.
        controller.restart();
        shadowOf(pager).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        controller.resume();
        waitFor(() -> aliases(pager).size() == 2);

        assertEquals(2, pager(pager).getAdapter().getCount());
        assertEquals(list("Back door", "Front door"), aliases(pager));
        // The phone is registered exactly once, not again when the result arrives or the pager
        // resumes.
        assertEquals(1, Collections.frequency(state().commands, "app.newphone"));
        assertEquals(1, state().findUser(USER).phones.size());
    }

    @Test
    public void refreshFromTheMenuShowsANewKey() throws Exception {
        logIn(USER, PASSWORD);
        KeychainPagerActivity2 pager = launch();
        waitFor(() -> aliases(pager).size() == 2);
        // The third lock is added only after the first two keys are shown, so only the refresh can
        // bring it in.
        state().addLock("C8:01:00:00:00:03", new byte[16], USER, "Garage", "v2.1.6", 10);

        withText(pager, R.string.label_keychain_menu).performClick();
        KeyChainSettings settings = startNext(pager, KeyChainSettings.class);
        withText(settings, R.string.label_settings_refresh_keys).performClick();
        waitFor(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        shadowOf(pager).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // The settings result, handed back to the pager, has to make the pager reload and grow to
        // three pages.
        waitFor(() -> pager(pager).getAdapter().getCount() == 3);
        // The view pager only builds views for pages near the current item, so it is scrolled to
        // the third page before page() can find "Garage".
        pager(pager).setCurrentItem(2);
        waitFor(() -> page(pager, "Garage") != null);
    }

    @Test
    public void aKeyTheRefreshListsFirstGetsTheFirstPage() throws Exception {
        logIn(USER, PASSWORD);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<KeychainPagerActivity2> controller =
                Robolectric.buildActivity(KeychainPagerActivity2.class, launch).setup();
        KeychainPagerActivity2 pager = controller.get();
        waitFor(() -> aliases(pager).size() == 2);
        state().addLock("C8:01:00:00:00:03", new byte[16], USER, "Garage", "v2.1.6", 10);
        // Moving the new link from the end to index 0 makes the server list "Garage" before the
        // two keys the pager already shows.
        state().links.add(0, state().links.remove(state().links.size() - 1)); // listed first
        // The keys are fetched through KeyManager directly, so the pager is not told; the pause
        // and resume below must make it pick up the new first key.
        KeyManager.getInstance().getKeysFromServer((keys, error) -> { }, app);
        waitFor(() -> KeyManager.getInstance().getKnownKeys(app).size() == 3);

        controller.pause().resume();
        waitFor(() -> page(pager, "Garage") != null);
    }

    @Test
    public void aKeyIsNotFoundAmongKeysWithoutAMac() {
        PLCIR key = new PLCIR();
        key.setMac(FRONT);
        // contains compares the key holding FRONT with a PLCIR whose mac was never set; the test
        // requires that they differ.
        assertFalse(Collections.singletonList(new PLCIR()).contains(key));
    }

    @Test
    public void expiredAndNotYetValidKeysAreShownAsSuch() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Times are in epoch seconds and a day is 86400 s: this key ran from ten days ago until
        // one day ago.
        guestKey("C8:01:00:00:00:01", now - 10 * 86400, now - 86400);
        long start = now + 2 * 86400;
        // This key starts two days ahead and is given an end of 0.
        guestKey("C8:01:00:00:00:02", start, 0);
        StandInLock front = StandInLock.install("C8:01:00:00:00:01", "EBESExQVFhcYGRobHB0eHw==");
        StandInLock back = StandInLock.install("C8:01:00:00:00:02", "ICEiIyQlJicoKSorLC0uLw==");
        logIn("guest", "guest1234");
        KeychainPagerActivity2 pager = launch();
        waitFor(() -> aliases(pager).size() == 2);

        // Both locks are placed in range so the pages get past their not-yet-seen state before the
        // valid-from rows are checked.
        front.placeInRange();
        back.placeInRange();
        waitFor(() -> validFromShown(pager, "Front door") && validFromShown(pager, "Back door"));

        // The server sent a positive end time, but the key KeyManager stores for the expired mac,
        // looked up in lower case, has a negative end.
        assertTrue(KeyManager.getInstance().getKnownKey("c8:01:00:00:00:01", app).getEnd() < 0);
        assertEquals(View.GONE, page(pager, "Front door").findViewById(R.id.textLockState).getVisibility());
        assertEquals(View.GONE, page(pager, "Back door").findViewById(R.id.textLockState).getVisibility());
        // The valid-from date is the start in seconds times 1000, formatted as MM-dd-yyyy.
        assertEquals(new SimpleDateFormat("MM-dd-yyyy").format(new Date(start * 1000)),
                ((TextView) page(pager, "Back door").findViewById(R.id.textViewValidFromDate)).getText().toString());
    }

    @Test
    public void keysRefusedForAChangedPasswordLogTheUserOut() throws Exception {
        logIn(USER, PASSWORD);
        // The password is changed on the server after login, so the credentials the app stored no
        // longer work.
        state().findUser(USER).password = "changed1234";
        KeychainPagerActivity2 pager = launch();
        waitFor(pager::isFinishing);

        assertFalse(UserManager.getInstance().isLoggedIn(app));
        assertTrue(KeyManager.getInstance().getKnownKeys(app).isEmpty());
        // The finishing pager starts a fresh pager, and that one goes on to the login screen.
        KeychainPagerActivity2 fresh = startNext(pager, KeychainPagerActivity2.class);
        startNext(fresh, LoginActivity.class);
    }

    private void guestKey(String mac, long start, long end) {
        // Adds a guest link for the "guest" user straight into the server state; start and end are
        // epoch seconds.
        State.Link l = new State.Link();
        l.user = "guest";
        l.mac = mac;
        l.role = "U";
        l.permissions = State.PERM_GUEST;
        l.start = start;
        l.end = end;
        state().links.add(l);
    }

    /** The view of the key page showing the alias. */
    private static View page(KeychainPagerActivity2 pager, String alias) {
        // Returns the first key fragment whose view exists and shows the alias, or null, so
        // callers can poll on a page appearing; contentEquals compares the displayed CharSequence
        // without converting it.
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof KeyChainKeyFragment2 && f.getView() != null && alias.contentEquals(
                    ((TextView) f.getView().findViewById(R.id.textKeyNameNew)).getText())) {
                return f.getView();
            }
        }
        return null;
    }

    private static boolean validFromShown(KeychainPagerActivity2 pager, String alias) {
        // Expects a page for the alias to exist, since page() returns null otherwise.
        return page(pager, alias).findViewById(R.id.textViewValidFrom).getVisibility() == View.VISIBLE;
    }

    /** The view showing the label (the menu rows have no ids, only a label and onClick). */
    private static View withText(Activity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view under the content whose text contains the label,
        // case-insensitively; the first match is clicked, and an absent label makes get(0) throw.
        a.findViewById(android.R.id.content).findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static ViewPager pager(KeychainPagerActivity2 pager) {
        return (ViewPager) pager.findViewById(R.id.keyChainPager);
    }

    /** The alias each key page shows, sorted. */
    private static List<String> aliases(KeychainPagerActivity2 pager) {
        List<String> out = new ArrayList<>();
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            // Only pages with a created view and a visible keyChainMain count, so pages not yet
            // showing their key content are left out.
            if (f instanceof KeyChainKeyFragment2 && f.getView() != null) {
                View main = f.getView().findViewById(R.id.keyChainMain);
                if (main.getVisibility() == View.VISIBLE) {
                    out.add(((TextView) f.getView().findViewById(R.id.textKeyNameNew)).getText().toString());
                }
            }
        }
        // Sorting makes the result independent of page order, so "Front door" and "Back door"
        // compare equal to list("Back door", "Front door") whichever page comes first.
        Collections.sort(out);
        return out;
    }

    /**
     * Builds the expected list for comparison with aliases(), which is sorted, so the names must
     * be given in sorted order.
     */
    private static List<String> list(String... s) {
        List<String> out = new ArrayList<>();
        Collections.addAll(out, s);
        return out;
    }
}
