/*
 * Checks that the launcher entry is the keychain pager and that, with no stored user, the pager's
 * setup at once starts the login screen for a result with request code 3332.
 */
package dk.prirevel.danalock;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import dk.prirevel.danalock.user.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithNoStoredUserOpensLogin() {
        // RuntimeEnvironment gives the application Robolectric builds from the manifest, so the
        // launch intent names the manifest's launcher activity.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(KeychainPagerActivity2.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so any start of the login screen during those
        // callbacks is recorded by the shadow and read back below.
        KeychainPagerActivity2 pager = Robolectric.buildActivity(KeychainPagerActivity2.class, launch).setup().get();

        ShadowActivity.IntentForResult login = shadowOf(pager).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(3332, login.requestCode);
    }
}
