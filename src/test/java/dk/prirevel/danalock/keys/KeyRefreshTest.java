/*
 * Checks the periodic key refresh against the stub backend: fetching keys schedules an
 * AlarmManager alarm, firing it starts GetPLCIRSService, which fetches again and schedules the
 * next alarm, and being offline pushes the alarm five minutes ahead. A boot broadcast must restore
 * the expiration time stored in preferences. Alarms are fired and the service is run by hand
 * through Robolectric shadows, and trigger times are compared within five seconds.
 */
package dk.prirevel.danalock.keys;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.database.KeyDatabaseHelper;
import dk.prirevel.danalock.keys.models.PLCIR;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeyRefreshTest extends AppHarness {

    private static final String NEW_MAC = "C8:01:00:00:00:09";

    @Test
    public void alarmFetchesChangedKeysAndSetsTheNextOne() throws Exception {
        logIn(USER, PASSWORD);
        fetchKeys();
        assertEquals(2, KeyManager.getInstance().getKnownKeys(app).size());

        // The new lock is added after the first fetch, so only the alarm's fetch can bring in the
        // third key.
        state().addLock(NEW_MAC, new byte[16], USER, "Back door", "v2.1.6", 10);
        fireAlarmAndRunService();

        // The key database stores macs in lower case.
        waitFor(() -> KeyDatabaseHelper.getInstance(app).isKey(NEW_MAC.toLowerCase()));
        assertEquals(3, KeyManager.getInstance().getKnownKeys(app).size());
        // REFRESH is in seconds: the next alarm should fall REFRESH * 1000 ms from now.
        assertAbout(System.currentTimeMillis() + BackendServer.REFRESH * 1000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aRefreshWithin17SecondsDoesNotReplaceTheSetAlarm() throws Exception {
        logIn(USER, PASSWORD);
        fetchKeys();
        long set = alarms().peekNextScheduledAlarm().triggerAtTime;

        // Sets its 17 s fallback before the server answers.
        KeyManager.getInstance().getKeysFromServer((keys, error) -> { }, app);

        // Checked straight after the call, before the server answers: there is still one alarm,
        // and its time is the one the earlier fetch set.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(set, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void offlineTheAlarmIsSetFiveMinutesAhead() throws Exception {
        logIn(USER, PASSWORD);
        fetchKeys();
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        fireAlarmAndRunService();

        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertNotNull("no alarm set", next);
        // 300000 ms is five minutes.
        assertAbout(System.currentTimeMillis() + 300000L, next.triggerAtTime);
    }

    @Test
    public void afterBootTheAlarmIsSetAgain() throws Exception {
        logIn(USER, PASSWORD);
        fetchKeys();
        long expiration = PreferenceManager.getDefaultSharedPreferences(app)
                .getLong(KeyHandlingImplementation.KEYS_EXPIRATION_TIME, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, KeysBootReceiver.class)));
        // getNextScheduledAlarm removes the alarm from the shadow, unlike peek, leaving none
        // scheduled.
        alarms().getNextScheduledAlarm(); // a reboot clears the alarms

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the looper delivers the broadcast to the boot receiver.
        idle();

        // The alarm comes back at exactly the stored expiration, not at a time counted from now.
        assertEquals(expiration, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    private void fetchKeys() throws Exception {
        // The array lets the callback hand the keys back; the wait ends once it has stored a
        // non-null list.
        final List<?>[] got = new List<?>[1];
        KeyManager.getInstance().getKeysFromServer((List<PLCIR> keys, boolean error) -> got[0] = keys, app);
        waitFor(() -> got[0] != null);
    }

    /** Fires the pending refresh alarm and runs the service its receiver starts, as the system would. */
    private void fireAlarmAndRunService() throws Exception {
        // Sending the alarm's PendingIntent broadcasts to its receiver, and idling lets the
        // receiver run and start the service.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GetPLCIRSService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so the IntentService is built and
        // onHandleIntent is called on the test thread.
        Robolectric.buildIntentService(GetPLCIRSService.class, service).create().get().onHandleIntent(service);
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static void assertAbout(long expected, long actual) {
        // Allows 5000 ms either way for the time between scheduling and the check.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 5000);
    }
}
