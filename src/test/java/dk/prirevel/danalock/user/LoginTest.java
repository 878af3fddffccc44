/*
 * Drives the login screen end to end against the backend stub. Each test opens the screen from the
 * keychain pager, types into its fields and clicks. It then waits for the screen to finish or for
 * a dialog, and checks UserManager's logged-in state and what the server stub recorded. Failed
 * logins are checked to leave nothing stored. The reset tests go through the forgot-password
 * dialog, or call UserManager directly with the server stopped.
 */
package dk.prirevel.danalock.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.database.UserDatabaseHelper;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHarness {

    @Test
    public void loginWithRightPasswordReachesTheKeychain() throws Exception {
        // The login screen is reached the way a logged-out user reaches it: the pager is launched
        // and startNext takes the login activity it started.
        KeychainPagerActivity2 pager = launch();
        LoginActivity login = startNext(pager, LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextLoginUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        // The login request runs after the click returns, so the test polls until the activity
        // finishes instead of asserting right after performClick.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserManager.getInstance().isLoggedIn(app));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.editTextLoginUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText("wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        // A refused login keeps the screen open, so the only thing to wait for is the alert dialog
        // that carries the server's text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(BackendServer.BAD_LOGIN, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn(app));
        // An empty stored username shows the failed attempt left nothing behind in the user
        // database.
        assertEquals("", UserDatabaseHelper.getInstance(app).getUsername());
    }

    @Test
    public void passwordWithLettersBeyondAsciiLogsIn() throws Exception {
        // The added user's password has non-ASCII letters, so logIn succeeds only if those letters
        // reach the server unchanged.
        state().addUser("anna", "blåbær12", "anna@example.com", "Anna", "");
        logIn("anna", "blåbær12");
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyCall() throws Exception {
        LoginActivity login = loginScreen();
        EditText password = (EditText) login.findViewById(R.id.editTextLoginPassword);
        ((EditText) login.findViewById(R.id.editTextLoginUsername)).setText(USER);
        login.findViewById(R.id.buttonLogin).performClick();
        // The empty password is caught on the click itself, so idling the main looper is enough.
        // The empty command list then proves no request was sent.
        idle();

        // String.valueOf turns a missing error into "null", so a field without an error fails the
        // comparison instead of throwing.
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(password.getError()));
        assertTrue(state().commands.isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordResetReachesTheServer() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.textViewLoginForgotPassword).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("demo@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset dialog is replaced by the confirmation once the server answers, so waiting for
        // a different latest dialog catches that moment.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);

        assertTrue(state().passwordResets.contains("demo@example.com"));
        assertEquals(login.getString(R.string.login_password_reset_sent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void passwordResetThatCannotReachTheServerReportsAFailure() throws Exception {
        // With the stub server stopped the reset request cannot be delivered, so the callback must
        // report false.
        server.stop();
        // A one-element array lets the callback lambda store its result. Null means the callback
        // has not run yet, which is what waitFor polls for.
        final Boolean[] sent = new Boolean[1];
        UserManager.sendPasswordResetRequest("demo@example.com", (success, message) -> sent[0] = success, loginScreen());
        waitFor(() -> sent[0] != null);
        assertFalse(sent[0]);
    }

    /**
     * Opens the login screen from a freshly launched pager and fails the test at once if none was
     * started.
     */
    private LoginActivity loginScreen() {
        LoginActivity login = startNext(launch(), LoginActivity.class);
        assertNotNull(login);
        return login;
    }
}
