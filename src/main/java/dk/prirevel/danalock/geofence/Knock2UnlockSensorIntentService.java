/*
 * Watches the accelerometer for a knock pattern and, on a match, passes the received intent on to
 * GeofenceTransitionsIntentService to start an auto-unlock. onHandleIntent holds a partial wake
 * lock and blocks its worker thread in a loop that wakes every 1.5 s; it registers the listener on
 * the second pass and quits after 300 s. onSensorChanged feeds each reading to KnockDetection2.
 * When checkPattern returns true, autoUnlock unregisters the listener, releases the lock and
 * clears shouldRun, which ends the loop at its next wake-up.
 */
package dk.prirevel.danalock.geofence;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import dk.prirevel.danalock.utils.PCDebug;

public class Knock2UnlockSensorIntentService extends IntentService implements SensorEventListener {
    PowerManager.WakeLock lock;
    Intent mIntent;

    private Sensor senAccelerometer;
    private SensorManager senSensorManager;

    private int  KNOCK_SENSOR_SECONDS_TIMEOUT = 300; //the number of seconds the sensor wil try to sense before it quits.
    /**
     * Read by the wait loop and cleared either by the timeout or by autoUnlock.
     */
    private boolean shouldRun = true;
    String TAG = "knock2unlockService";
    /**
     * End of the sensing window in epoch milliseconds, set once for each intent.
     */
    private long deadline = 0;
    /**
     * Counts loop passes; the listener is registered only on the pass where this equals 1.
     */
    private int runCount = 0;
    private KnockDetection2  knockDetector = new KnockDetection2();
    /**
     * Used only for logging: sensorAbsChangeCount counts every accelerometer reading, while
     * sensorChangeCount counts the logged ones and the matches.
     */
    private int sensorChangeCount = 0;
    private int sensorAbsChangeCount = 0;

    public Knock2UnlockSensorIntentService() {
        super("Knock2UnlockSensorIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        mIntent = intent;
        PCDebug.d("onHandleIntent, knock2Unlock");

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired with no timeout; it is released only when the deadline passes or a knock is
        // detected.
        lock.acquire();


        // Cleared at the start of each run so the detector begins empty, and the loop runs and
        // registers the accelerometer again after an earlier run ended.
        if (knockDetector != null)
            knockDetector.clear();
        shouldRun = true;
        runCount = 0;

        senSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Now plus 300 × 1000 = 300000 ms.
        deadline = System.currentTimeMillis() + (KNOCK_SENSOR_SECONDS_TIMEOUT * 1000);

        synchronized (this) {
            while (shouldRun) {


                // Trace: on pass 0 the test fails and runCount becomes 1, then the loop waits 1.5
                // s; pass 1 registers the listener, so sensing starts about 1.5 s after the intent
                // arrives and is never registered twice.
                if (runCount++ == 1)
                    senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_GAME);

                // Once past the deadline, for example 301 s in, sensing stops, the lock is
                // released and continue returns to the while test, which now fails.
                if (System.currentTimeMillis() > this.deadline) {
                    this.shouldRun = false;
                    PCDebug.d("shouldRun==false, timed out");
                    senSensorManager.unregisterListener(this);
                    if (lock.isHeld())
                        lock.release();
                    continue;
                }
                try {
                    PCDebug.d("shouldRun==true");
                    // Nothing here calls notify, so each wait runs its full 1500 ms and the loop
                    // sees a detected knock up to 1.5 s later.
                    wait(1500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void autoUnlock() {
        // Unregistering first means no further readings reach checkPattern after this match.
        this.senSensorManager.unregisterListener(this);
        if (lock.isHeld())
            lock.release();

        this.shouldRun = false;
        Context context = getBaseContext();
        Intent i = new Intent(context, GeofenceTransitionsIntentService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            PCDebug.d("Going to auto unlock");
            // mIntent is passed as the fill-in intent, so its extras are merged into the service
            // intent; 42 is passed as the result code.
            pi.send(context, 42, mIntent);
        } catch (PendingIntent.CanceledException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorevt) {

        Sensor sensor = sensorevt.sensor;
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = sensorevt.values[0];
                float y = sensorevt.values[1];
                float z = sensorevt.values[2];

                // Logs the first reading and then every 25th one: counts 0, 25, 50 and so on.
                if (sensorAbsChangeCount++ % 25 == 0) {
                    PCDebug.d("sensing . . . : " + this.sensorChangeCount++ + ", absCount: "+this.sensorAbsChangeCount+ ", timeStart: "+this.deadline+", timeNow: "+System.currentTimeMillis());
                }

                if (this.knockDetector.checkPattern(x, y, z)) {
                    PCDebug.d("sensing . . . : " + this.sensorChangeCount++);
                    autoUnlock();
                }



            }
        }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


}
