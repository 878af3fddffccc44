package dk.prirevel.danalock.geofence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

        feedSensor(shadow, accelerometer, STILL, STILL, STILL, STILL, STILL, KNOCK, STILL, STILL, STILL, STILL);
        Thread.sleep(300);
        feedSensor(shadow, accelerometer, KNOCK, STILL, STILL, STILL, STILL);
        assertTrue(shadow.getListeners().isEmpty());

        Intent handOff = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), handOff.getComponent().getClassName());
        Service retry = start(handOff);
        waitWithClock(() -> !lock.isLatched());
        waitFor(() -> shadowOf(retry).isStoppedBySelf());
        assertEquals(1, lock.unlatches());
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
