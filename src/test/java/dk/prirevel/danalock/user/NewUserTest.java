/*
 * Covers the sign-up screen reached from the login screen's create-user link, against the backend
 * stub. A successful sign-up must create the user with the address built from street, zip code and
 * city, and log it in once its result reaches the login screen. The remaining tests cover
 * refusals: by the server, and by local field checks that must stop before any request. A hidden
 * tap pattern must save another server address in the default preferences. fill and refused set
 * all fields and read one field's error, so each check changes only the input under test.
 */
package dk.prirevel.danalock.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewUserTest extends AppHarness {

    @Test
    public void signUpCreatesTheUserAndLogsIn() throws Exception {
        LoginActivity login = startNext(launch(), LoginActivity.class);
        // The create-user link starts the sign-up screen as the login screen's next activity.
        login.findViewById(R.id.textViewLoginCreateUser).performClick();
        NewUserActivity newUser = startNext(login, NewUserActivity.class);
        fill(newUser, "newbie", "newbie@example.com", "secret123", "secret123");
        newUser.findViewById(R.id.imageButtonCreateUser).performClick();
        // Creating the user is an asynchronous call, so the test waits for the screen to finish
        // and then checks RESULT_OK.
        waitFor(newUser::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(newUser).getResultCode());
        assertNotNull(state().findUser("newbie"));
        // The server got the street, zip code and city from fill joined into one address with
        // commas.
        assertEquals("Main Street 2, 1000, Town", state().findUser("newbie").address);

        // Robolectric does not deliver results on its own. Passing the sign-up result and its
        // intent to the login screen makes it log in as the new user and finish.
        shadowOf(login).receiveResult(newUser.getIntent(), Activity.RESULT_OK, shadowOf(newUser).getResultIntent());
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("newbie", UserManager.getInstance().getUsername(app));
    }

    @Test
    public void duplicateUserIsRefusedWithTheServersError() throws Exception {
        NewUserActivity newUser = newUserScreen();
        fill(newUser, "Demo", "other@example.com", "secret123", "secret123");
        newUser.findViewById(R.id.imageButtonCreateUser).performClick();
        EditText name = (EditText) newUser.findViewById(R.id.editTextNewUserName);
        // The server's refusal lands as an error on the name field, so the test waits for that
        // error rather than for the screen to finish.
        waitFor(() -> name.getError() != null);

        assertEquals("The username is already taken", name.getError().toString());
        assertFalse(newUser.isFinishing());
        // The user count staying at two shows the refused sign-up added nobody.
        assertEquals(2, state().users.size());
    }

    @Test
    public void fieldChecksRefuseBeforeAnyCall() throws Exception {
        NewUserActivity newUser = newUserScreen();
        EditText name = (EditText) newUser.findViewById(R.id.editTextNewUserName);
        EditText password = (EditText) newUser.findViewById(R.id.editTextNewUserPassword);
        EditText confirm = (EditText) newUser.findViewById(R.id.editTextNewUserPasswordConfirm);

        // The cases run in order: empty name, a three-letter name, empty password, a six-letter
        // password, and a confirmation that differs in its last character. Each fill rewrites
        // every field, so only the input under test changes.
        fill(newUser, "", "newbie@example.com", "secret123", "secret123");
        assertEquals(newUser.getString(R.string.error_field_required), refused(newUser, name));
        fill(newUser, "abc", "newbie@example.com", "secret123", "secret123");
        assertEquals(newUser.getString(R.string.error_short_user), refused(newUser, name));
        fill(newUser, "newbie", "newbie@example.com", "", "");
        assertEquals(newUser.getString(R.string.error_field_required), refused(newUser, password));
        fill(newUser, "newbie", "newbie@example.com", "secret", "secret");
        assertEquals(newUser.getString(R.string.error_invalid_password), refused(newUser, password));
        fill(newUser, "newbie", "newbie@example.com", "secret123", "secret124");
        assertEquals(newUser.getString(R.string.error_incorrect_password), refused(newUser, confirm));

        // An empty command list and no stored user show that all five checks stopped the sign-up
        // on the phone.
        assertTrue(state().commands.isEmpty());
        assertEquals(null, state().findUser("newbie"));
    }

    @Test
    public void hiddenTapPatternPointsTheAppAtAnotherServer() throws Exception {
        NewUserActivity newUser = newUserScreen();
        // Tapping street, city, zip code and city in that order opens a dialog asking for another
        // server address.
        int[] taps = {R.id.editTextNewUserStreet, R.id.editTextNewUserCity, R.id.editTextNewUserZipCode,
                R.id.editTextNewUserCity};
        for (int id : taps) {
            newUser.findViewById(id).performClick();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);

        // A second server is started with 0 as its argument, and its url() is the address typed
        // into the dialog.
        BackendServer other = BackendServer.start(0);
        try {
            ((EditText) shadowOf(dialog).getView()).setText(other.url());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting the dialog saves the address under ALTERNATE_EKEY_SERVER_URL in the
            // default shared preferences. Polling that key tells when the handler has run.
            waitFor(() -> other.url().equals(PreferenceManager.getDefaultSharedPreferences(app)
                    .getString(RestAdapterBuilder.ALTERNATE_EKEY_SERVER_URL, null)));
            assertTrue(state().commands.contains("app.info"));
        } finally {
            // Stopping in finally keeps the second server from outliving a failed assertion.
            other.stop();
        }
    }

    private NewUserActivity newUserScreen() {
        LoginActivity login = startNext(launch(), LoginActivity.class);
        login.findViewById(R.id.textViewLoginCreateUser).performClick();
        return startNext(login, NewUserActivity.class);
    }

    /**
     * Sets the four fields under test plus a fixed street, zip code and city, which the sign-up
     * test expects back as the stored address.
     */
    private static void fill(NewUserActivity a, String name, String mail, String password, String confirm) {
        ((EditText) a.findViewById(R.id.editTextNewUserName)).setText(name);
        ((EditText) a.findViewById(R.id.editTextNewUserEmail)).setText(mail);
        ((EditText) a.findViewById(R.id.editTextNewUserPassword)).setText(password);
        ((EditText) a.findViewById(R.id.editTextNewUserPasswordConfirm)).setText(confirm);
        ((EditText) a.findViewById(R.id.editTextNewUserStreet)).setText("Main Street 2");
        ((EditText) a.findViewById(R.id.editTextNewUserZipCode)).setText("1000");
        ((EditText) a.findViewById(R.id.editTextNewUserCity)).setText("Town");
    }

    /** Clicks create and returns the error the field shows; clears it for the next check. */
    private String refused(NewUserActivity a, EditText field) {
        // The field checks run on the click itself, so idling the looper is enough before the
        // error is read.
        a.findViewById(R.id.imageButtonCreateUser).performClick();
        idle();
        String error = String.valueOf(field.getError());
        // Clearing the error keeps a stale message from passing the next check. String.valueOf
        // above turns a missing error into "null", which no expected message matches.
        field.setError(null);
        return error;
    }
}
