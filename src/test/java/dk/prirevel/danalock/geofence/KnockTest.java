package dk.prirevel.danalock.geofence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.Set;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.WizardKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job J23: GeofenceTransitionsIntentService's autoUnlock retry, and Knock2UnlockSensorIntentService with
 * KnockDetection2 turning a double knock (fed through Robolectric's accelerometer shadow) into that retry;
 * then the knock detection on made-up signals. The detector times knocks by the real clock.
 */
public class KnockTest extends GeofenceHarness {

    /** The phone lying still, screen up. */
    static final float[] STILL = {0, 0, 9.81f};
    /** A knock on the table: one sample pushed up and sideways, then back. */
    static final float[] KNOCK = {1.5f, 0, 12f};

    // ------------------------------------------------------------------ J23 knock -> retry service -> unlatch

    @Test
    public void doubleKnockAfterArrivalUnlatches() throws Exception {
        openKeychainNearLock();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent knocking = new Intent(app, Knock2UnlockSensorIntentService.class).putExtras(enterAtTheDoor());
        start(knocking);
        ShadowSensorManager shadow = shadowOf(sensors);
        waitFor(() -> !shadow.getListeners().isEmpty());

        knockTwice(shadow, accelerometer);
        assertTrue(shadow.getListeners().isEmpty());

        Intent handOff = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), handOff.getComponent().getClassName());
        Service retry = start(handOff);
        waitWithClock(() -> !lock.isLatched());
        waitFor(() -> shadowOf(retry).isStoppedBySelf());
        assertEquals(1, lock.unlatches());
    }

    @Test
    public void anArrivalQueuedBehindAHandOffIsSensedToo() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent knocking = new Intent(app, Knock2UnlockSensorIntentService.class);
        Service service = start(knocking);
        service.onStartCommand(knocking, 0, 2); // a second arrival while the first is sensing
        ShadowSensorManager shadow = shadowOf(sensors);
        waitFor(() -> !shadow.getListeners().isEmpty());
        knockTwice(shadow, accelerometer);
        assertTrue(shadow.getListeners().isEmpty());
        waitFor(() -> !shadow.getListeners().isEmpty()); // the second arrival's sensing
    }

    /** Two knocks 300 ms apart, each amid still samples. */
    void knockTwice(ShadowSensorManager shadow, Sensor sensor) throws InterruptedException {
        feedSensor(shadow, sensor, STILL, STILL, STILL, STILL, STILL, KNOCK, STILL, STILL, STILL, STILL);
        Thread.sleep(300);
        feedSensor(shadow, sensor, KNOCK, STILL, STILL, STILL, STILL);
    }

    void feedSensor(ShadowSensorManager shadow, Sensor sensor, float[]... samples) {
        for (float[] s : samples) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(s.clone()).build());
        }
    }

    // ------------------------------------------------------------------ retry

    @Test
    public void firstTryThatFailsIsRetriedAMinuteLater() throws Exception {
        openKeychainNearLock();
        lock.setAnswering(false);
        Service retry = start(new Intent(app, GeofenceTransitionsIntentService.class).putExtras(enterAtTheDoor()));
        waitWithClock(() -> lock.connectionCount() == 1); // the first try gets no answer
        lock.setAnswering(true);
        Thread.sleep(50_000);
        waitWithClock(() -> !lock.isLatched());
        waitFor(() -> shadowOf(retry).isStoppedBySelf());
        assertEquals(2, lock.connectionCount());
    }

    /** The service and the BLE session time by System.currentTimeMillis: instrumented, that is the looper's clock. */
    @Test
    @Config(instrumentedPackages = {"com.prirevel.mwm_service", "dk.prirevel.danalock.geofence"})
    public void outOfReachItTriesEachMinuteForFourMinutesThenGivesNotice() throws Exception {
        openKeychainNearLock();
        pager.onClickBtnUnlatch(null); // an earlier unlock in this app session
        waitWithClock(() -> !lock.isLatched());
        Intent enter = enterAtTheDoor();
        lock.outOfRange();
        int seen = lock.connectionCount();
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        Service retry = start(new Intent(app, GeofenceTransitionsIntentService.class).putExtras(enter));
        Thread tries = retryThreadBesides(earlier);
        for (int minute = 0; minute < 4; minute++) {
            int before = seen;
            waitFor(() -> lock.connectionCount() > before && tries.getState() == Thread.State.TIMED_WAITING); // this minute's try
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertFalse(shadowOf(retry).isStoppedBySelf());
            assertNull(notificationText());
            seen = lock.connectionCount();
            tries.interrupt(); // its minute's sleep is over
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8)); // the last try's own reconnects run out
        waitFor(() -> shadowOf(retry).isStoppedBySelf());
        assertEquals(app.getString(R.string.geofence_timeout_notification), notificationText());
    }

    /** While a lock is being set up nothing is tried, so no disconnect comes; the service still lets go in the end. */
    @Test
    @Config(instrumentedPackages = {"com.prirevel.mwm_service", "dk.prirevel.danalock.geofence"})
    public void whileALockIsSetUpItTriesNothingAndStillStops() throws Exception {
        openKeychainNearLock();
        Intent enter = enterAtTheDoor();
        WizardKey.setLockSetup(new MWMDevice.LockSetup());
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        Service retry = start(new Intent(app, GeofenceTransitionsIntentService.class).putExtras(enter));
        Thread tries = retryThreadBesides(earlier);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        tries.interrupt(); // past its four minutes
        waitFor(() -> shadowOf(retry).isStoppedBySelf());
    }

    /** The service's retry thread; earlier tests' retry threads may still be asleep. */
    static Thread retryThreadBesides(Set<Thread> earlier) throws Exception {
        Thread[] found = new Thread[1];
        waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getEnclosingClass() == GeofenceTransitionsIntentService.class && !earlier.contains(t)) {
                    found[0] = t;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    // ------------------------------------------------------------------ detection on made-up signals

    /** Feeds the samples; true when the detector reported a double knock on any of them. */
    static boolean feed(KnockDetection2 d, float[]... samples) {
        boolean seen = false;
        for (float[] s : samples) {
            seen |= d.checkPattern(s[0], s[1], s[2]);
        }
        return seen;
    }

    @Test
    public void twoKnocksAThirdOfASecondApartAreADoubleKnock() throws Exception {
        KnockDetection2 d = new KnockDetection2();
        assertFalse(feed(d, STILL, STILL, STILL, STILL, STILL, KNOCK, STILL, STILL, STILL, STILL));
        Thread.sleep(300);
        assertTrue(feed(d, KNOCK, STILL, STILL, STILL, STILL));
    }

    @Test
    public void knocksASecondApartAreNot() throws Exception {
        KnockDetection2 d = new KnockDetection2();
        assertFalse(feed(d, STILL, STILL, STILL, STILL, STILL, KNOCK, STILL, STILL, STILL, STILL));
        Thread.sleep(1000);
        assertFalse(feed(d, KNOCK, STILL, STILL, STILL, STILL));
    }

    @Test
    public void doubleKnockOnTheSideIsSeen() throws Exception {
        // knocked on its edge: x and y pushed for three samples, z still
        float[] pushed = {2, 2, 9.81f};
        KnockDetection2 d = new KnockDetection2();
        assertFalse(feed(d, STILL, STILL, STILL, STILL, STILL, pushed, pushed, pushed, STILL, STILL, STILL, STILL));
        Thread.sleep(300);
        assertTrue(feed(d, pushed, pushed, pushed, STILL, STILL, STILL, STILL));
    }
}
