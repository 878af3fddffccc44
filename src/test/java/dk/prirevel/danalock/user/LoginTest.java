package dk.prirevel.danalock.user;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHarness {

    @Test
    public void loginWithRightPasswordReachesTheKeychain() throws Exception {
        KeychainPagerActivity2 pager = launch();
        LoginActivity login = startNext(pager, LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextLoginUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserManager.getInstance().isLoggedIn(app));
    }
}
