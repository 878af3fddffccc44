/*
 * Single entry point for key and lock operations: an eagerly created, process-wide singleton that
 * forwards to one KeyHandlingImplementation helper. It adds geofence removal before lock deletion
 * and extra alarm scheduling around key refreshes. Every public method is synchronized on the
 * singleton, but the server work is asynchronous, so the lock covers only issuing requests, not
 * their completion. Because the same helper is reused, its count field persists for the process
 * lifetime and decides which refresh alarms it accepts.
 */
package dk.prirevel.danalock.keys;

import android.content.Context;

import dk.prirevel.danalock.database.KeyDatabaseHelper;
import dk.prirevel.danalock.geofence.GeofenceManager;
import dk.prirevel.danalock.interfaces.ServerMacCheckCallback;
import dk.prirevel.danalock.keys.interfaces.KeyAddedOnServerNotification;
import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.interfaces.LockDeletedAndRefreshedNotification;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.List;

public class KeyManager {
    private static KeyManager ourInstance = new KeyManager();    //the object itself, SINGLETON
    /**
     * Used as a plain object, never as a registered receiver; its count field starts at 0 and only
     * grows.
     */
    KeyHandlingImplementation keyHandler = new KeyHandlingImplementation();

    /**
     * Only REMOTE_LATCH_OPERATION changes behaviour downstream; any other operation string is sent
     * as an unlock.
     */
    public static final String REMOTE_LATCH_OPERATION = "latch";
    public static final String REMOTE_UNLATCH_OPERATION = "unlatch";

    public static KeyManager getInstance() {
        return ourInstance;
    }

    private KeyManager() {

    }

    public synchronized void getKeysFromServer(final KeyHandlingNotification activity, final Context context)
    {
        keyHandler.getKeysFromServer(activity ,context);
        long now = System.currentTimeMillis();
        PCDebug.d("refresh made 17");
        // Inside setGetKeysAlarm, now + 17000 is never more than 17 s past the current time, so
        // this alarm is set only while the helper's count is still zero; otherwise the alarm
        // scheduled by the refresh response stands.
        setGetKeysAlarm(now + 17000L, context);

    }

    public synchronized void setGetKeysAlarm(long time, Context context)
    {
        PCDebug.d("refresh time: " + time);
        keyHandler.setGetKeysAlarm(time, context);
    }


    public synchronized void resetAlarm(KeyHandlingNotification activity, Context context)
    {
        PCDebug.d("refresh 0");
        // Accepted only while the helper's count is zero, before any alarm has been set in this
        // process; later calls skip it and rely on the fetch that follows.
        setGetKeysAlarm(0, context);//a time of zero makes the alarm go off immediately
        getKeysFromServer(activity, context);
    }

    //KEYS FUNCTIONS
    public synchronized List<PLCIR> getKnownKeys(Context context){
        return keyHandler.getKnownKeys(context);
    }

    public synchronized boolean isAKnownKey(String macAddresse, Context context){
        // Checks the local database only, not the server.
        return KeyDatabaseHelper.getInstance(context).isKey(macAddresse);
    }

    public synchronized PLCIR getKnownKey(String macAddresse, Context context){
        return KeyDatabaseHelper.getInstance(context).getKey(macAddresse);
    }

    public synchronized void saveKey(PLCIR plcir, Context context){
        KeyDatabaseHelper.getInstance(context).saveKey(plcir);
    }


    public synchronized void addNewLockOnServer(Context context, String mac, String alias, String slek64, String mcu, String rf, String dialect, String design_id, KeyAddedOnServerNotification callback)
    {
        keyHandler.addNewLockOnServer(context,  mac,  alias,  slek64, mcu,  rf,  dialect,  design_id, callback);
    }

    public synchronized void remoteOperate(Context context, String mac, String operation, KeyAddedOnServerNotification callback )
    {
        keyHandler.requestRemoteLockOperation(context, mac, operation, callback);
    }



    public synchronized void deleteLock(final Context context, final String mac, final LockDeletedAndRefreshedNotification callback)
    {
        PCDebug.d("delete lock 1");
        // A geofence registered for this mac must be removed before the server deletion starts.
        if(GeofenceManager.getInstance().hasGeofence(mac, context))
        {
            //delete from geofence
            GeofenceManager.getInstance().removeGeofence(context, mac, new GeofenceManager.GeofenceCallback() {
                @Override
                public void onResult(GeofenceManager.GeofenceCallback.ResultType resultType) {
                // Any result other than Success stops here: the lock is not deleted on the server
                // and callback is never called.
                if(resultType == GeofenceManager.GeofenceCallback.ResultType.Success){
                    keyHandler.deleteLock(context, mac, callback);
                }
                }
            });
        }
        else
        {
            keyHandler.deleteLock(context, mac, callback);
        }
    }

    public synchronized void unlinkUserAndLocks(Context context, String mac, String username, LockDeletedAndRefreshedNotification callback)
    {
        keyHandler.unlinkUserAndLocks(context, mac, username, callback);
    }

    public synchronized void checkIfLockIsReadyForInstall(final Context context, String mac, final ServerMacCheckCallback callback){
        // Only the server's ownership check is made; nothing is stored locally.
        keyHandler.queryMac(context, mac, callback);
    }

}
