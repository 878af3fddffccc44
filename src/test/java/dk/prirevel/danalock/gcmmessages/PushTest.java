/*
 * Exercises push handling as the system would deliver it: deliver() broadcasts a RECEIVE intent in
 * the app's category, idles so the app's receiver starts a service, then runs GcmIntentService on
 * that start intent. The first test follows the launch path instead: the pager obtains a push id,
 * hands off to login, and after the login result the phone's registration reaches the backend
 * state. The other tests check which notifications appear for an advertisment push, a JSON message
 * with a count, plain text and a deleted-messages notice, each under an id based on
 * GcmIntentService.NOTIFICATION_ID.
 */
package dk.prirevel.danalock.gcmmessages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.ShowLogEventsForLockActivity;
import dk.prirevel.danalock.user.LoginActivity;
import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration (J32) and push messages (J33), delivered as the push host does. */
public class PushTest extends AppHarness {

    @Test
    public void firstStartRegistersAndTheServerKeepsThePushId() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the pager through resume; waitFor then polls until a push id is stored
        // locally.
        ActivityController<KeychainPagerActivity2> pc = Robolectric.buildActivity(KeychainPagerActivity2.class, launch).setup();
        waitFor(() -> GCMSetup.getGCMId(app) != null);
        // The login screen the pager started is taken, and the pager is paused and stopped as it
        // would be behind it.
        LoginActivity login = startNext(pc.get(), LoginActivity.class);
        pc.pause().stop();
        ((EditText) login.findViewById(R.id.editTextLoginUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        // restart, receiveResult with RESULT_OK and resume replay the return from login in the
        // lifecycle's order, so the pager resumes with a logged-in user.
        pc.restart();
        shadowOf(pc.get()).receiveResult(new Intent(pc.get(), LoginActivity.class), Activity.RESULT_OK, null);
        pc.resume();

        // The phone's registration goes out on resume; the keychain keeps the main looper busy, so only the server is watched.
        State.User demo = state().users.get(USER);
        // Polls at most 1500 times at 10 ms, about 15 seconds, sleeping the test thread instead of
        // idling the looper; it ends as soon as the first phone has a push id.
        for (int i = 0; i < 1500 && (demo.phones.isEmpty() || demo.phones.get(0).pushId == null); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, demo.phones.size());
        // The expected id comes from a fresh register() call, which the test relies on returning
        // the same id the app stored.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("any"), demo.phones.get(0).pushId);
    }

    @Test
    public void advertismentPushRefreshesKeysAndALockEventOpensThatLocksLog() throws Exception {
        logIn(USER, PASSWORD);
        // With no keys before the push, the later count of 2 can only come from the refresh the
        // advertisment push starts.
        assertTrue(KeyManager.getInstance().getKnownKeys(app).isEmpty());
        push("{\"advertisment\":1}");
        waitFor(() -> KeyManager.getInstance().getKnownKeys(app).size() == 2);
        assertNull(notifications().getNotification(GcmIntentService.NOTIFICATION_ID));

        // A JSON message with a count shows its text and sets the notification's number to that
        // count.
        push("{\"message\":\"Front door was unlocked by Demo User\",\"count\":3}");
        waitFor(() -> notifications().getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        Notification n = notifications().getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Front door was unlocked by Demo User", shadowOf(n).getContentText().toString());
        assertEquals(3, n.number);

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ShowLogEventsForLockActivity.class.getName(), open.getComponent().getClassName());
        // The content intent names the lock from the message by MAC; the comparison ignores case.
        assertTrue("C8:01:00:00:00:01".equalsIgnoreCase(open.getStringExtra("extra_mac_address")));
        ShowLogEventsForLockActivity log = Robolectric.buildActivity(ShowLogEventsForLockActivity.class, open).setup().get();
        TextView title = (TextView) log.findViewById(R.id.textViewLogsTitle);
        // The title of the log screen fills in later, so the test waits until it ends with the
        // lock's name.
        waitFor(() -> title.getText().toString().endsWith("Front door"));
    }

    @Test
    public void pushThatIsNotJsonIsShownAsItIs() throws Exception {
        // Text that does not parse as JSON is used whole, both as the notification text and as the
        // GCM_MESSAGE extra of its content intent.
        push("Back door was locked");
        waitFor(() -> notifications().getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        Notification n = notifications().getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Back door was locked", shadowOf(n).getContentText().toString());
        assertEquals("Back door was locked", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(GcmIntentService.GCM_MESSAGE));
    }

    @Test
    public void deletedMessagesNoticeDoesNotReplaceTheMessageNotification() throws Exception {
        Intent push = pushIntent("{\"message\":\"x\",\"count\":1}");
        // MESSAGE_TYPE_DELETED makes the service post its notice under NOTIFICATION_ID + 2 and
        // leave the message slot empty, even though the intent also carries a message.
        push.putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED);
        deliver(push);
        waitFor(() -> notifications().getNotification(GcmIntentService.NOTIFICATION_ID + 2) != null);
        assertEquals("GCM_DEL_MSG_ON_SERVER", shadowOf(notifications().getNotification(GcmIntentService.NOTIFICATION_ID + 2)).getContentTitle().toString());
        assertNull(notifications().getNotification(GcmIntentService.NOTIFICATION_ID));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent pushIntent(String message) {
        // The RECEIVE action and the app's package as category are what the app's receiver must
        // see; if it does not react, deliver() fails its assertion.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app.getPackageName());
        // EKEY_MESSAGE is the extra the service reads the push text from.
        push.putExtra(GcmIntentService.EKEY_MESSAGE, message);
        return push;
    }

    private void push(String message) {
        deliver(pushIntent(message));
    }

    /** As the push host: broadcast the push, then run the service that the receiver started. */
    private void deliver(Intent push) {
        app.sendBroadcast(push);
        // idle() lets the receiver run on the main looper before the started service is looked up.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver started no service", started);
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) hands the intent to the IntentService; callers then use waitFor to
        // see its effects.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().startCommand(0, 1);
    }
}
