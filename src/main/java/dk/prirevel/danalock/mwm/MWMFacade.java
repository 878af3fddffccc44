/*
 * Wraps a single MWMService behind a singleton so screens can run Bluetooth lock operations by MAC
 * address and get results back through one registered MWMListener. Most public methods check that
 * Bluetooth is on, optionally show a shared progress dialog, create the service on first use, turn
 * the stored PLCIR key for the MAC into a Key, and start one service operation tagged with a
 * LogHelper event id. The service reports back through MWMCallbackImpl, which reads the latest
 * device data and forwards it to the listener; on a normal disconnect it first closes the dialog
 * after a delay. The service, the dialog fields and the autoUnlockFailed flag are shared between
 * the calling thread, the service callbacks and the UI thread.
 */
package dk.prirevel.danalock.mwm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.prirevel.mwm_service.Key;
import com.prirevel.mwm_service.MWMCallbacks;
import com.prirevel.mwm_service.MWMDevice;
import com.prirevel.mwm_service.MWMService;
import com.prirevel.mwm_service.TimeZoneDSTHandler;

import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.KeyManager;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.NotificationsHandler;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.wiz.WizardInitSettingsActivity;
import dk.prirevel.danalock.wiz.accessories.KeypadActivity;
import dk.prirevel.danalock.wiz.accessories.KeypadPairActivity;
import dk.prirevel.danalock.wiz.accessories.PINListActivity;
import dk.prirevel.danalock.wiz.lock_settings_wizard.Universal2SettingsWizardActivity;
import dk.prirevel.danalock.wiz.lock_settings_wizard.UniversalSettingsWizardActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one MWMService for the whole app, so every operation shares the same service, dialog state
 * and listener list.
 */
public class MWMFacade {

    /**
     * Created eagerly when the class loads; getInstance only rebuilds it if this field has been
     * set to null.
     */
    private static MWMFacade ourInstance = new MWMFacade();

    public static MWMFacade getInstance() {
        if (ourInstance == null)
            ourInstance = new MWMFacade();

        return ourInstance;
    }

    /**
     * Returns true only when the device has a Bluetooth adapter and it is enabled. Otherwise, if
     * the context is an Activity, it asks the user to turn Bluetooth on with ACTION_REQUEST_ENABLE
     * and request code 23, then returns false without waiting. A null context also gives false.
     * Every caller in this class simply does nothing on false, so the user has to retry after
     * enabling Bluetooth.
     */
    public boolean checkForBLE(Context context) {

        boolean response = false;
        if (context != null) {
            BluetoothManager bluetoothManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                if (context instanceof Activity) {
                    Activity a = (Activity) context;
                    a.startActivityForResult(enableBtIntent, 23);
                }
            } else {

                response = true;
            }

        }
        return response;
    }


    /**
     * Created once by prepService and then reused; autoUnlock is the only place that discards it
     * to force a new one.
     */
    MWMService service;
    /**
     * The context passed to the prepService call that built the service; callbacks use it for
     * logging, and sendCMD uses it for the key lookup.
     */
    private Context context;
    private MWMCallbackImpl callback;
    /**
     * Kept to at most one entry by addListener; callbacks iterate over a copy.
     */
    private List<MWMListener> listeners;
    /**
     * Shared progress dialog, written on the UI thread by doDialog's runnables and cleared by
     * doImmidateClose or by the cancel listener.
     */
    private ProgressDialog currentDialog;
    private Activity dialogActivity;
    /**
     * Set by doDialog and reset by closeDialog, so a close only waits and dismisses when a dialog
     * was requested since the last close. dialogActivity is always set together with it, and
     * doImmidateClose relies on that.
     */
    private boolean isDialogCreated;
    /**
     * Set in onError for an auto-unlock session so that the next STATE_DISCONNECTED skips the
     * listeners and logging; it is cleared there.
     */
    boolean autoUnlockFailed = false;
    /**
     * Time in milliseconds when the dialog was last shown; doSleepyClose reads it.
     */
    long timestamp = 0;
    /**
     * Guards the dismiss-and-callback step in doImmidateClose.
     */
    final Object synchLock = new Object();

    private MWMFacade() {
        this.listeners = new ArrayList<>();
        this.callback = new MWMCallbackImpl();

        isDialogCreated = false;
    }

    /**
     * Builds the service only on the first call, binding it to this context and to the shared
     * callback. Later calls keep the existing service and its context, even when a different
     * context is passed.
     */
    private void prepService(Context context) {
        if (service == null) {
            PCDebug.d("Service == null, not stopOperation");
            this.context = context;
            service = new MWMService(context, callback);
        } else {
            PCDebug.d("Service != null, stopOperation");
        }
    }

    /**
     * Returns null when KeyManager has no key for the MAC. Of the callers, only autoUnlock tests
     * for that null before using the key.
     */
    private Key getKeyObjectFromMac(String lock, Context context) {
        PLCIR pl = KeyManager.getInstance().getKnownKey(lock, context);
        return PLCIRToKey(pl);
    }

    /**
     * Copies the stored key fields into a service Key, with the MAC in upper case. The end value
     * is passed twice: once cast to int, and once added to the current Unix time in seconds. For
     * example, an end of 3600 at 1000000 s gives 1003600. A null PLCIR gives null.
     */
    private Key PLCIRToKey(PLCIR p) {
        if (p != null)
            return new Key(p.getMac()
                    .toUpperCase(),
                    p.getAlias(),
                    0,
                    p.getPLEK(),
                    p.getPayload(),
                    p.getDomain(),
                    (int) p.getEnd(),
                    System.currentTimeMillis() / 1000 + p.getEnd(),
                    p.getCan_share(),
                    p.getCan_delete(),
                    p.getPermissions(),
                    p.getMcu());
        else
            return null;

    }

    /**
     * Uses whatever the key lookup returns; unlike the Activity overload, it checks no Bluetooth
     * state and shows no dialog.
     */
    public void autoCalibrate(String lock, Context context) {
        prepService(context);
        Key key = getKeyObjectFromMac(lock, context);
        service.lockAutoCalibrate(key, LogHelper.EVENT_ID_AUTOCALIBRATE);
    }

    /**
     * Shows the dialog before starting, then runs with the application context, so a service
     * created here is bound to the application context rather than to the activity.
     */
    public void autoCalibrate(String lock, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            doDialog(activity);
            autoCalibrate(lock, activity.getApplicationContext());
        }
    }

    /**
     * Checks no Bluetooth state and needs a known key, because the MCU version is read straight
     * away. Locks whose MCU KeysUtils.oldMCU reports as old get an alert instead of a request;
     * otherwise the result arrives as STATE_ZWAVE_REMOTE_RETURNED.
     */
    public void zWaveRemote(String lock, Activity activity) {
        prepService(activity);
        Key key = getKeyObjectFromMac(lock, activity);
        if (KeysUtils.oldMCU(key.getMcu())) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.zwave_inclusion_not_supported_from_app)
                    .setPositiveButton(R.string.dialog_okay, null)
                    .show();
        } else {
            doDialog(activity);
            service.zWaveRemote(key, LogHelper.EVENT_ID_ZWAVE_INCLUDE);
        }
    }

    /**
     * Shares EVENT_ID_AUTOCALIBRATE with autoCalibrate, so the session logs do not tell the two
     * calibrations apart.
     */
    public void setCalibratePosition(String lock, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            service.lockCustomCalibrate(key, LogHelper.EVENT_ID_AUTOCALIBRATE);
        }
    }

    /**
     * Runs without a dialog and looks the key up with the context stored by prepService, not with
     * the activity passed in.
     */
    public void sendCMD(String lock, String strCmd, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            prepService(activity);
            Key key = getKeyObjectFromMac(lock, context);
            service.sendCustomCMD(key, strCmd, LogHelper.EVENT_ID_CUSTOM_CMD);
        }
    }

    /**
     * Results come back as PIN_RETURNED and reach the listener through communicationResultReceived
     * as the device's pinCodes array.
     */
    public void getPinCodeAtIndex(String lock, int index, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());

            PCDebug.d("getPin mcu old?: " + KeysUtils.oldMCU(key.getMcu()) + ", mcu: " + key.getMcu());
            // Logs which of service and key is null, to trace requests that fail.
            PCDebug.d("who is null?: " +
                        (service == null ? "serviceIsNull" : "") +
                            (key == null ? " keyIsNUll" : ""));
            service.getPinCode(key, index, LogHelper.EVENT_ID_PIN_CMD);
        }
    }

    /**
     * Keypad and key fob approvals both log as EVENT_ID_PIN_APPROV_KEYPAD_CMD; this one completes
     * as KEYPAD_APPROVAL_CONFIRMED.
     */
    public void requestKeypadApproval(String lock, int[] pin, KeypadPairActivity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            service.keyPadApproval(key, pin, LogHelper.EVENT_ID_PIN_APPROV_KEYPAD_CMD);
        }
    }

    /**
     * Confirmation arrives as KEY_FOB_APPROVAL_CONFIRMED and reaches the listener through
     * communicationResultReceived.
     */
    public void requestKeyFobApproval(String lock, int index, int[] pin, KeypadActivity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            service.keyFobApproval(key, index, pin, LogHelper.EVENT_ID_PIN_APPROV_KEYPAD_CMD);
        }
    }

    /**
     * Sends the pin together with the time zone and DST object from
     * TimeZoneDSTHandler.getTimeZoneDST; the result arrives as STATE_SCHEDULE_SET_USER_PIN.
     */
    public void scheduleSetPin(String lock, int[] pin, KeypadActivity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            TimeZoneDSTHandler tzDst = TimeZoneDSTHandler.getTimeZoneDST();
            service.setSceduleUserPin(key, pin, tzDst, LogHelper.EVENT_ID_SCHEDULE_SET_PIN);
        }
    }

    /**
     * The result arrives as STATE_SCHEDULE_REMOVE_USER_PIN and is delivered like the PIN results,
     * as the device's pinCodes.
     */
    public void scheduleRemoveSchedule(String lock, int index, PINListActivity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            service.removeSchedule(key, index, LogHelper.EVENT_ID_SCHEDULE_REMOVE_PIN);
        }
    }


    /**
     * All four universal settings methods tag their session with EVENT_ID_RETURN_UNIVERSAL_V1, the
     * V2 ones included. The settings come back as a string array through
     * communicationResultReceived.
     */
    public void getUniversalSettings(String lock, UniversalSettingsWizardActivity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);

        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            service.getSettingsUniversalV1(key, LogHelper.EVENT_ID_RETURN_UNIVERSAL_V1);
        }
    }

    public void setUniversalSettings(String lock, int[] pin, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);

        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            service.setSettingsUniversalV1(key, pin, LogHelper.EVENT_ID_RETURN_UNIVERSAL_V1);
        }
    }

    /**
     * onStateChanged handles the V2 reply together with the V1 reply.
     */
    public void getUniversal2Settings(String mac, Universal2SettingsWizardActivity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);

        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(mac, activity.getApplicationContext());
            service.getSettingsUniversalV2(key, LogHelper.EVENT_ID_RETURN_UNIVERSAL_V1);
        }
    }

    public void setUniversal2Settings(String lock, int[] pin, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);

        if (bleTest) {
            prepService(activity);
            doDialog(activity);
            Key key = getKeyObjectFromMac(lock, activity.getApplicationContext());
            service.setSettingsUniversalV2(key, pin, LogHelper.EVENT_ID_RETURN_UNIVERSAL_V1);
        }
    }

    /**
     * Passes direction 0 with EVENT_ID_UNLATCH; lock passes 1 with EVENT_ID_LATCH.
     */
    public void unLock(String l, Context context) {
        prepService(context);
        Key key = getKeyObjectFromMac(l, context);
        service.lockOperationStart(key, 0, LogHelper.EVENT_ID_UNLATCH);
    }

    /**
     * Shows no progress dialog, unlike lockWithDialog.
     */
    public void unLock(String l, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            unLock(l, activity.getApplicationContext());
        }
    }

    /**
     * Shows the dialog and then calls lock(String, Activity), which checks Bluetooth a second time
     * before starting.
     */
    public void lockWithDialog(String l, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            doDialog(activity);
            lock(l, activity);
        }
    }

    /**
     * Unlatches the lock for auto unlock, without a dialog.
     * Notifies the user instead when Bluetooth is off.
     */
    public void autoUnlock(String l, Context context) {
        BluetoothManager bluetoothManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));

        // Get access to local Bluetooth adapter
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (!bluetoothAdapter.isEnabled()) {
            NotificationsHandler.produceNotificationForAutoUnlockAndNoBLE(context);
        } else {

            // Unless called from KeychainPagerActivity2, drops the current service so prepService
            // builds a new one bound to this context. The old service object is not cancelled
            // here.
            if (!(context instanceof KeychainPagerActivity2)) {
                service = null;
            }
            prepService(context);
            Key key = getKeyObjectFromMac(l, context);
            if (key == null) {
                PCDebug.d("lock " + l + " is null for auto unlock");
            } else {
                // EVENT_ID_AUTOUNLATCH is what lets onError recognise this session and set
                // autoUnlockFailed.
                service.lockOperationStart(key, 0, LogHelper.EVENT_ID_AUTOUNLATCH);
            }
        }
    }

    /**
     * Direction 1 latches; this overload does no Bluetooth check and shows no dialog.
     */
    public void lock(String l, Context context) {
        prepService(context);
        Key key = getKeyObjectFromMac(l, context);
        service.lockOperationStart(key, 1, LogHelper.EVENT_ID_LATCH);
    }

    public void lock(String l, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            lock(l, activity.getApplicationContext());
        }
    }

    /**
     * Same as cancelCurrentOperation.
     */
    public void stopOperation() {
        cancelCurrentOperation();
    }

    /**
     * Does nothing before any service exists, and it does not close the progress dialog.
     */
    public void cancelCurrentOperation() {
        if (service != null) {
            service.cancel();
        }
    }

    /**
     * lockGetSetup takes no event id; the setup arrives as STATE_SETUP_RETURNED and goes to
     * lockSetUpReturned.
     */
    public void getSettings(String l, Context context) {
        prepService(context);
        Key key = getKeyObjectFromMac(l, context);
        service.lockGetSetup(key);
    }

    /**
     * Check for ble, gets the settings
     * <p/>
     * If the activity is not Wiz, show a dialog
     */
    public void getSettings(String l, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            if (!(activity instanceof WizardInitSettingsActivity)) {
                doDialog(activity);
            }
            getSettings(l, activity.getApplicationContext());
        }
    }

    /**
     * Does not call prepService, so it expects a service created by an earlier call.
     */
    public void saveLockSetup(String lock, MWMDevice.LockSetup l, Context ctx) {
        Key key = getKeyObjectFromMac(lock, ctx);
        service.lockSetSetup(key, l, LogHelper.EVENT_ID_MOTORSETTINGSCHANGED);
    }

    public void saveLockSetup(String lock, MWMDevice.LockSetup l, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            doDialog(activity);
            saveLockSetup(lock, l, activity.getApplicationContext());
        }
    }

    public void addNewLock(String mac, String alias, Context context) {
        prepService(context);
        // A new lock has no stored key yet, so the Key carries only the upper-cased MAC and the
        // alias, with empty credentials and zero times. The new key comes back as
        // STATE_EK_RECEIVED, or the error ERROR_NOT_IN_INCLUSION_MODE is reported.
        Key key = new Key(mac.toUpperCase(), alias, 1, "", "", "", 0, 0l, 0, 0, 0, "");
        service.includeLockOnline(key);

    }

    public void addNewLock(String mac, String alias, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            doDialog(activity);
            addNewLock(mac, alias, activity.getApplicationContext());
        }

    }

    public void pingLock(PLCIR plcir, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            doDialog(activity);
            prepService(activity);
            // Builds a bare Key from the MAC alone, so no stored key is needed; pingSecureLock
            // uses the stored key instead.
            Key key = new Key(plcir.getMac()
                    .toUpperCase(), "", 1, "", "", "", 0, 0l, 0, 0, 0, "");

            service.pingLockRequestIdentify(key);
        }
    }

    public void pingSecureLock(PLCIR plcir, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            doDialog(activity);
            prepService(activity);
            Key key = getKeyObjectFromMac(plcir.getMac(), activity);
            service.securePingLockRequestIdentify(key);
        }
    }


    /* supply us with some fancy spinny thingy */
    private synchronized void doDialog(Activity activity) {
        PCDebug.d("doDialog showing dialog...maybe?!??!?");
        // Records the activity and marks a dialog as requested even if it is never shown, so that
        // closeDialog will wait and then dismiss.
        this.dialogActivity = activity;
        this.isDialogCreated = true;

        // With no dialog yet, creates one on the UI thread; otherwise re-attaches the existing
        // dialog to the new activity and shows it again.
        if (this.currentDialog == null) {
            PCDebug.d("doDialog currentdialog == null");
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Records when showing began, for doSleepyClose.
                    timestamp = System.currentTimeMillis();
                    /* Lets make sure activity isnt destroyed before we display a dialog */
                    if (
                            dialogActivity != null
                                    && !dialogActivity.isDestroyed()
                            ) {

                        // Not indeterminate and cancelable. The runnable reads dialogActivity when
                        // it runs, so this can be a later activity than the one passed in.
                        currentDialog = ProgressDialog.show(dialogActivity,
                                "",
                                activity
                                        .getString(R.string.dialog_communicating_with_lock),
                                false, true, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling also finishes the screen that owns the
                                        // dialog; the running lock operation is not cancelled
                                        // here.
                                        currentDialog.dismiss();
                                        currentDialog = null;
                                        dialogActivity.finish();
                                    }
                                });
                    }
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PCDebug.d("doDialog showing dialog, .show called");
                    currentDialog.setOwnerActivity(activity);
                    currentDialog.show();
                }
            });

        }
    }

    /**
     * Passes 0 as the second argument and no LogHelper event id.
     */
    public void remoteKeyReset(String l, Context context) {
        prepService(context);
        Key key = getKeyObjectFromMac(l, context);
        service.remoteKeyReset(key, 0);
    }

    public void remoteKeyReset(String lock, Activity activity) {
        boolean bleTest = MWMFacade.getInstance().checkForBLE(activity);
        if (bleTest) {
            doDialog(activity);
            remoteKeyReset(lock, activity.getApplicationContext());
        }
    }

    /**
     * Replaces any listener already registered, so at most one listener receives callbacks;
     * passing null just clears the list.
     */
    public void addListener(MWMListener listener) {
        this.listeners.clear();
        if (listener != null)
            this.listeners.add(listener);

    }

    /**
     * Removes only this exact listener; a different registered listener stays in place.
     */
    public void removeListener(MWMListener listener) {
        if (listener != null)
            this.listeners.remove(listener);
    }

    /*
     * Thread safe way to close the dialog and anything inside
     * the callback
     */
    private synchronized void closeDialog(DialogReadyCallback callback) {
        // With a dialog requested, starts the delayed close and clears the flag at once. A second
        // close before the next doDialog therefore runs its callback immediately.
        if (isDialogCreated) {
            doSleepyClose(callback);
            isDialogCreated = false;
        } else {
            // Runs on the calling thread, which here is whatever thread delivers the service
            // callback.
            callback.onReady();
        }
    }

    /*
     * Waits a second on a background thread before closing the dialog
     */
    private void doSleepyClose(final DialogReadyCallback callback) {
        Thread sleepyThread = new Thread() {
            @Override
            public void run() {
                try {
                    long now = System.currentTimeMillis();
                    // timestamp is taken when the dialog appeared, so timestamp - now is zero or
                    // negative. For example, shown at 5000 ms and closed at 5400 ms gives -400, so
                    // the thread sleeps the full second.
                    if (timestamp - now < 1000L) {
                        Thread.sleep(1000L);
                    }
                    // Reached only when the sleep is not interrupted; an interrupt leaves the
                    // dialog open and never runs the callback.
                    doImmidateClose(callback);
                } catch (InterruptedException e) {
                }
            }
        };
        sleepyThread.start();
    }

    private void doImmidateClose(final DialogReadyCallback callback) {
        // dialogActivity is non-null here, because doDialog sets it together with isDialogCreated,
        // which is the only way into this method.
        dialogActivity.runOnUiThread(new Runnable() {


            @Override
            public void run() {
                // Holds synchLock across the dismiss and the callback, so a listener's
                // opDisconnect runs after the dialog field is cleared.
                synchronized (synchLock) {
                    if (currentDialog != null) {
                        if (currentDialog.isShowing()) {
                            // Any IllegalArgumentException from dismiss is ignored, and the field
                            // is cleared in finally either way; a dialog that exists but is not
                            // showing keeps its reference.
                            try {
                                currentDialog.dismiss();
                                PCDebug.d("doDialog setting dialog to NULL");
                            } catch (IllegalArgumentException iae) {
                            } finally {
                                currentDialog = null;
                            }
                        }
                    }

                    // Runs even when no dialog was showing, so the listener is still told.
                    callback.onReady();
                }
            }
        });
    }


    /**
     * Turns service state changes and errors into MWMListener calls, reading results from the
     * service's latest device.
     */
    private class MWMCallbackImpl extends MWMCallbacks {

        @Override
        public void onStateChanged(MWMService service) {

            // Takes a snapshot, so a listener that removes itself during a callback does not
            // disturb the loop.
            final MWMListener[] lists = listeners.toArray(new MWMListener[listeners.size()]);

            PCDebug.e("MWMFacade state change <<--session state state: " + service.getSessionState());

            switch (service.getSessionState()) {
                case MWMService.STATE_DISCONNECTED: { // disconnected after the operation
                    // A failed auto unlock was already reported by onError. This swallows the
                    // disconnect that follows, with no dialog close, no listener call and no
                    // success log.
                    if (autoUnlockFailed) {
                        PCDebug.e("MWMFacade state change <<--error in auto unlock, not sending");
                        autoUnlockFailed = false;
                    } else {

                        // With no listener, the dialog is still closed, with an empty follow-up.
                        if (lists.length == 0) {
                            closeDialog(new DialogReadyCallback() {
                                @Override
                                public void onReady() {
                                }
                            });
                        }

                        // Each listener hears opDisconnect(false, ...) only after the dialog
                        // closes; when a dialog was requested, that is about a second later, on
                        // the UI thread.
                        for (final MWMListener listener : lists) {
                            if (listener != null) {
                                closeDialog(new DialogReadyCallback() {
                                    @Override
                                    public void onReady() {
                                        listener.opDisconnect(false,
                                                new MWMDisconnected());
                                    }
                                });

                            }
                        }
                        // Uses the package-level LogHelper class, not the nested constants class,
                        // built with the context stored by prepService.
                        dk.prirevel.danalock.mwm.LogHelper log = new dk.prirevel.danalock.mwm.LogHelper(context);
                        log.postConnectionLogging(service.getLogEventID(), service.getMWMDevice());
                    }
                    break;
                }
                case MWMService.STATE_EK_RECEIVED: { // new EK available
                    for (final MWMListener listener : lists) {
                        if (listener != null) {
                            // Reads the device through the service's handler rather than
                            // getLatestMWMDevice. The dialect argument is the literal "dialect",
                            // and the design id is sent as text.
                            MWMDevice mwmDevice = service.mMWMHandler.getmMWMDevice();
                            int id = mwmDevice.getDesignID();
                            listener.ekReceived(
                                    mwmDevice.getKey().getMac(),
                                    mwmDevice.getKey().getAlias(),
                                    mwmDevice.getNewSLEKBase64(),
                                    mwmDevice.getFWVersionMCU(),
                                    mwmDevice.getFWVersionRF(),
                                    "dialect",
                                    Integer.toString(id));
                        }
                    }
                    break;
                }

                case MWMService.STATE_SETUP_RETURNED: { // lock setup available
                    for (final MWMListener listener : lists) {
                        if (listener != null) {
                            // The listener is skipped when the device or its setup is null.
                            MWMDevice mwmd = service.getLatestMWMDevice();
                            if (mwmd != null) {
                                MWMDevice.LockSetup s = mwmd.getmLockSetup();
                                if (s != null) {
                                    listener.lockSetUpReturned(s);
                                }
                            }
                        }
                    }
                    break;
                }
                case MWMService.PIN_RETURNED://falls through
                case MWMService.KEYPAD_APPROVAL_CONFIRMED://falls through
                case MWMService.KEY_FOB_APPROVAL_CONFIRMED://falls through
                case MWMService.STATE_SCHEDULE_SET_USER_PIN://falls through
                case MWMService.STATE_SCHEDULE_REMOVE_USER_PIN: { // PIN and keypad results

                    // All five PIN and keypad states hand over the same pinCodes field of the
                    // latest device.
                    MWMDevice mwmDevice = service.getLatestMWMDevice();

                    for (final MWMListener listener : lists) {
                        if (listener != null) {
                            listener.communicationResultReceived(mwmDevice.pinCodes);
                        }
                    }
                    break;
                }
                case MWMService.EVENT_ID_RETURN_UNIVERSAL_V1://falls through
                case MWMService.EVENT_ID_RETURN_UNIVERSAL_V2: { // universal settings results

                    // V1 and V2 both deliver getUniversalSetup().getArray() through the same
                    // method as PIN codes, so a listener tells them apart only by which request it
                    // made.
                    MWMDevice mwmDevice = service.getLatestMWMDevice();
                    {
                        for (final MWMListener listener : lists) {
                            if (listener != null) {
                                listener.communicationResultReceived(
                                        mwmDevice.getUniversalSetup().getArray());
                            }
                        }
                    }
                    break;
                }
                // A signal only; no data is passed to the listener.
                case MWMService.LOCK_ROTATION_SENSOR_RETURNED: { // rotation sensor result
                    for (final MWMListener listener : lists) {
                        if (listener != null) {
                            listener.lockRotationSensorReturned();
                        }
                    }

                    break;
                }
                case MWMService.STATE_ZWAVE_REMOTE_RETURNED: { // Z-Wave result

                    for (final MWMListener listener : lists) {
                        if (listener != null) {
                            listener.zWaveRemoteReturned();
                        }
                    }

                    break;
                }

                // Other states are ignored.
                default: {
                }
            }
        }

        @Override
        public void onError(MWMService service) {
            PCDebug.e("callback error state: " + service.getErrorState());

            // AutoUnlockFailed flag will stop the onStateChanged() from running

            if(service.getLogEventID() == LogHelper.EVENT_ID_AUTOUNLATCH) {
                autoUnlockFailed = true;
            }

            // A copy, as in onStateChanged: a listener may remove itself in opDisconnect.
            final List<MWMListener> listeners = new ArrayList<>(MWMFacade.this.listeners);
            // No branch here closes the progress dialog; each listener gets opDisconnect(true,
            // ...) with an error type chosen from the error state.
            switch (service.getErrorState()) {

                case MWMService.ERROR_NOT_IN_INCLUSION_MODE: { // lock not in inclusion mode
                    // This does not close the progress dialog.
                    for (MWMListener listener : listeners) {
                        if (listener != null) {
                            listener.opDisconnect(true,
                                    new MWMErrorLockNotInInclusionMode());
                        }
                    }
                    break;
                }
                // Login failure and encryption errors both map to MWMErrorEncryptionErr.
                case MWMService.ERROR_PLCIR_LOGIN_FAILED:
                case MWMService.ERROR_ENCRYPTION_ERROR: // encryption errors
                    for (MWMListener listener : listeners) {
                        if (listener != null) {
                            listener.opDisconnect(true,
                                    new MWMErrorEncryptionErr());

                        }
                    }
                    break;
                case MWMService.ERROR_TIMEOUT: { // time out
                    for (MWMListener listener : listeners) {
                        if (listener != null) {
                            listener.opDisconnect(true, new MWMErrorTimeOut());
                        }
                    }
                    break;
                }

                // For any other error state, the lock's error code picks the type: 133 or 134
                // gives MWMBadBleStack, and anything else gives MWMDisconnected.
                default: {
                    // BLE Stack is behaving faulty at this point
                    if ((service.getErrCodeFromLock() == 133) ||
                            (service.getErrCodeFromLock() == 134)) {
                        for (MWMListener listener : listeners) {
                            if (listener != null) {
                                listener.opDisconnect(true, new MWMBadBleStack());
                            }
                        }
                        // default error handling
                    } else {
                        for (MWMListener listener : listeners) {
                            if (listener != null) {
                                listener.opDisconnect(true, new MWMDisconnected());
                            }
                        }
                    }
                    break;
                }
            }

            // Logs after the listeners are notified, using the package-level LogHelper and the
            // context stored by prepService.
            dk.prirevel.danalock.mwm.LogHelper logHelper = new dk.prirevel.danalock.mwm.LogHelper(context);

            logHelper.postConnectionLoggingError(service.getLogEventID(),
                    service.getErrCodeFromLock(),
                    service.getErrorState(),
                    service.getLockErrorEventID(),
                    service.getMWMDevice());

        }

    }

    /**
     * Holds only event ids. Each operation passes one to the service, and onError reads it back
     * through getLogEventID. Some ids are shared: both calibrations use EVENT_ID_AUTOCALIBRATE,
     * keypad and fob approvals share one id, and all universal settings calls use
     * EVENT_ID_RETURN_UNIVERSAL_V1.
     */
    public static class LogHelper {
        public static final int EVENT_ID_AUTOUNLATCH = 3;
        public static final int EVENT_ID_UNLATCH = 2;
        public static final int EVENT_ID_LATCH = 1;
        public static final int EVENT_ID_AUTOCALIBRATE = 37;
        public static final int EVENT_ID_MOTORSETTINGSCHANGED = 5;
        public static final int EVENT_ID_PIN_CMD = 4787;
        public static final int EVENT_ID_CUSTOM_CMD = 274;
        public static final int EVENT_ID_PIN_APPROV_KEYPAD_CMD = 777;
        public static final int EVENT_ID_SCHEDULE_REMOVE_PIN = 3870;
        public static final int EVENT_ID_SCHEDULE_SET_PIN = 883;
        public static final int EVENT_ID_ZWAVE_INCLUDE = 38;
        public static final int EVENT_ID_RETURN_UNIVERSAL_V1 = 69846;

    }

    /*
     * opDisconnect handles two cases:
     *   1)  onStateChanged() is called - we succeed with our op
     *          Disconnect set to False
     *
     *   2)  onError() is called - something went wrong with connecting
     *                             or something went wrong when our Op
     *                             was handled
     *          Disconnect set to True
     *          MWMErrorMessage type can be used to determine error
     * */

    public interface MWMListener {
        /**
         * Called on STATE_SETUP_RETURNED with the latest device's setup.
         */
        public void lockSetUpReturned(MWMDevice.LockSetup lockSetup);

        // callback with the new ek
        public void ekReceived(String macAdress, String lockAlias, String EK,
                               String mCUversion, String RFVersion, String Dialect, String Universal);

        public void lockRotationSensorReturned();

        public void zWaveRemoteReturned();

        /**
         * Receives either PIN results or the universal settings array, depending on which state
         * triggered it.
         */
        public void communicationResultReceived(String[] pinCodes);

        // Called both when we succeeded or failed to do our op on a lock
        public void opDisconnect(boolean isError, MWMErrorMessage error);
    }

    /**
     * Runs after closeDialog finishes: on the UI thread after a delayed close, or on the calling
     * thread when no dialog was requested.
     */
    private interface DialogReadyCallback {
        public void onReady();
    }
}
