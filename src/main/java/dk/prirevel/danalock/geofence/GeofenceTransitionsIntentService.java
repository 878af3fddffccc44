package dk.prirevel.danalock.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.mwm.MWMErrorMessage;
import dk.prirevel.danalock.mwm.MWMFacade;
import dk.prirevel.danalock.utils.NotificationsHandler;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService implements MWMFacade.MWMListener {

    protected static final String TAG = "geofence-service";

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    private String macTrigger;
    private long timestamp;
    private boolean[] shouldContinue = {true};
    private volatile boolean gotDC = false;
    PowerManager.WakeLock lock;
    Intent lastIntent;

    @Override
    protected void onHandleIntent(Intent intent) {

        lastIntent = null;
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        //check for an error
        if (geofencingEvent.hasError()) {
            PCDebug.e("err in intent transition");
        } else {
            //get action type.
            //A transition event can be either a check in or check out event.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER   ) {
                shouldContinue[0] = true;
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                // Request ids may carry _SMALL or _BIG suffixes; they are stripped so macTrigger
                // is the bare mac, e.g. "X_BIG" becomes "X".
                this.macTrigger = triggeringGeofences.get(0).getRequestId().replace("_SMALL","").replace("_BIG","");

                MWMFacade.getInstance().addListener(this);

                PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
                this.lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "geofence-service");
                // Held at most 15 minutes: the 4 minutes of retries and the last try's own
                // reconnects, which may run about 8 minutes more.
                this.lock.acquire(1000*60*15);

                // Retry deadline 240000 ms, i.e. 4 minutes from now.
                this.timestamp = System.currentTimeMillis()+ 1000*240;
                gotDC = false;
                // Retry thread: every 60 s it cancels the current operation and tries autoUnlock
                // again, until opDisconnect reports success or the deadline passes. The service does
                // not listen while it cancels, so the cancel's own disconnect is not taken for a
                // success. Looper.prepare gives this thread a Looper for code that requires one.
                Thread t = new Thread() {
                    public void run() {
                        Looper.prepare();

                        while (!gotDC && timestamp > System.currentTimeMillis()){
                            try {
                                MWMFacade.getInstance().removeListener(GeofenceTransitionsIntentService.this);
                                MWMFacade.getInstance().cancelCurrentOperation();
                                MWMFacade.getInstance().addListener(GeofenceTransitionsIntentService.this);
                                PCDebug.d("wanting to unlock mac: "+macTrigger +", wizardKey: "+ (WizardKey.getPlcir() == null ? "null" : WizardKey.getPlcir()));
                                if (WizardKey.getLockSetup() == null) { //dont try unlocking while we are doing normal app stuff..
                                    MWMFacade.getInstance().autoUnlock(macTrigger, GeofenceTransitionsIntentService.this);
                                }
                                this.sleep(1000*60);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                };
                t.start();

                // Blocks the worker thread, polling every 1.5 s, so later intents queue behind
                // this one, until opDisconnect clears shouldContinue or the wake lock times out.
                while (shouldContinue[0] && lock.isHeld()) {
                    synchronized (this) {
                        try {
                            wait(1500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                MWMFacade.getInstance().removeListener(this);
            }
        }
    }

    @Override
    public void opDisconnect(boolean hadError, MWMErrorMessage e) {
        PCDebug.d("<<<----OP DC..!!!!");

        if (!hadError) {
            if (lock.isHeld())
                lock.release();
            shouldContinue[0] = false;
            gotDC = true;
            timestamp = System.currentTimeMillis();

            if (KeychainPagerActivity2.getKeyChainPager() != null)
                KeychainPagerActivity2.getKeyChainPager().stopLocationUpdates();
        } else {
            if (lock.isHeld()) {
                if (timestamp <= System.currentTimeMillis()) {
                    NotificationsHandler.produceNotificationForGeofenceConnectTimeout(getApplicationContext());
                    lock.release();
                    shouldContinue[0] = false;
                    gotDC = true;
                    if (KeychainPagerActivity2.getKeyChainPager() != null)
                        KeychainPagerActivity2.getKeyChainPager().stopLocationUpdates();

                }
            }
        }
    }

        @Override
    public void ekReceived(String mac, String alias, String slek64, String mcu, String rf, String dialect, String designID) {
    }

    @Override
    public void lockSetUpReturned(MWMDevice.LockSetup lsetup) {

    }

    @Override
    public void lockRotationSensorReturned() {

    }

    @Override
    public void zWaveRemoteReturned() {

    }

    @Override
    public void communicationResultReceived(final String[] messages) {
    }


}
