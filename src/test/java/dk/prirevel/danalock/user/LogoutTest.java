/*
 * Logs in and walks from the keychain pager through its menu to the settings screen, where logout
 * is confirmed. It then checks that the user and every known key are gone and that a new pager
 * leads back to login. The settings screen's result code is handed to the pager by hand.
 */
package dk.prirevel.danalock.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyChainSettings;
import dk.prirevel.danalock.keys.KeyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppHarness {

    @Test
    public void logOutFromTheMenuClearsUserAndKeysAndShowsLogin() throws Exception {
        logIn(USER, PASSWORD);
        KeychainPagerActivity2 pager = launch();
        // Logout must be seen to clear keys, so the test first waits until both keys of the
        // logged-in user have been fetched.
        waitFor(() -> KeyManager.getInstance().getKnownKeys(app).size() == 2);

        withText(pager, R.string.label_keychain_menu).performClick();
        KeyChainSettings settings = startNext(pager, KeyChainSettings.class);
        withText(settings, R.string.label_settings_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(KeyChainSettings.LOGOUT_CODE, shadowOf(settings).getResultCode());

        // Robolectric does not route a finished activity's result to its caller, so the settings
        // result is passed to the pager explicitly. The pager reacts by logging out, clearing keys
        // and finishing.
        shadowOf(pager).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        assertFalse(UserManager.getInstance().isLoggedIn(app));
        assertTrue(KeyManager.getInstance().getKnownKeys(app).isEmpty());
        assertTrue(pager.isFinishing());
        // The finishing pager starts a new pager, which, with nobody logged in, starts the login
        // screen.
        KeychainPagerActivity2 fresh = startNext(pager, KeychainPagerActivity2.class);
        startNext(fresh, LoginActivity.class);
    }

    /** The view showing the label (the menu rows have no ids, only a label and onClick). */
    private static View withText(Activity a, int label) {
        // findViewsWithText searches the whole content view for the label. get(0) takes the first
        // match and throws if the label is not on screen.
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
