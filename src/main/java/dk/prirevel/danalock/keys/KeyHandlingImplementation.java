/*
 * Talks to the lock server and schedules periodic key refreshes. Each server method builds a fresh
 * Retrofit adapter, reads the user's name, password and push registration id, posts a form whose
 * cmd field picks the operation to /index.php, and reports back asynchronously through the
 * caller's notification interface. A key refresh replaces the local key database with the server's
 * list and schedules the next refresh with an RTC_WAKEUP alarm. That alarm's broadcast comes back
 * to this receiver, which starts GetPLCIRSService under a wake lock. The next refresh time is also
 * written to default shared preferences so that KeysBootReceiver can set the alarm again after a
 * reboot.
 */
package dk.prirevel.danalock.keys;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.database.KeyDatabaseHelper;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.interfaces.ServerMacCheckCallback;
import dk.prirevel.danalock.keys.interfaces.KeyAddedOnServerNotification;
import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.interfaces.LockDeletedAndRefreshedNotification;
import dk.prirevel.danalock.keys.models.KeysResponse;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.RetrofitErrorHandling;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Serves both as the alarm's broadcast target and as a plain helper object held by KeyManager;
 * instances created for incoming broadcasts are separate from KeyManager's, so they do not share
 * the count field.
 */
public class KeyHandlingImplementation extends WakefulBroadcastReceiver {

    /**
     * Both calls post form fields to the same endpoint; only cmd tells the server which operation
     * is meant, and User-Agent travels as a form field rather than as an HTTP header.
     */
    public interface AppNewLockServerInterface{
        @FormUrlEncoded
        @POST("/index.php")
        void addLock(@Field("cmd") String cmd,
                        @Field("User-Agent") String userAgent,
                        @Field("idu") String idu,
                        @Field("idp") String idp,
                        @Field("and_pn_reg") String and_pn_reg,
                        @Field("mac") String mac,
                        @Field("alias") String alias,
                        @Field("slek") String slek,
                        @Field("mcu") String mcu,
                        @Field("rf") String rf,
                        @Field("dialect") String dialect,
                        @Field("designid") String designId,
                        Callback<String> callback);

        /**
         * Carries only credentials, push registration id and lock mac; whether to lock or unlock
         * is conveyed solely by the cmd value.
         */
        @FormUrlEncoded
        @POST("/index.php")
        void remoteOperationRequest(@Field("cmd") String cmd,
                     @Field("User-Agent") String userAgent,
                     @Field("idu") String idu,
                     @Field("idp") String idp,
                     @Field("and_pn_reg") String and_pn_reg,
                     @Field("mac") String mac,
                     Callback<String> callback);

    }

    public interface AppDeleteLockInterface{
        @FormUrlEncoded
        @POST("/index.php")
        void deleteLock(@Field("cmd") String cmd,
                        @Field("User-Agent") String userAgent,
                        @Field("idu") String idu,
                        @Field("idp") String idp,
                        @Field("and_pn_reg") String and_pn_reg,
                        @Field("mac") String mac,
                        Callback<String> callback);

    }

    /**
     * The mac parameter fills the locks field and username fills the users field.
     */
    public interface UnlinkPhoneAndUserInterface{
        @FormUrlEncoded
        @POST("/index.php")
        void unlinkUserAndLock(@Field("cmd") String cmd,
                        @Field("User-Agent") String userAgent,
                        @Field("idu") String idu,
                        @Field("idp") String idp,
                        @Field("and_pn_reg") String and_pn_reg,
                        @Field("locks") String mac,
                        @Field("users") String username,
                        Callback<String> callback);
    }

    /**
     * Unlike the other calls, the reply is converted into a SimpleServerResult so that its
     * response code can be read.
     */
    public interface QueryMacInterface{
        @FormUrlEncoded
        @POST("/index.php")
        void queryMac(@Field("cmd") String cmd,
                               @Field("User-Agent") String userAgent,
                               @Field("idu") String idu,
                               @Field("idp") String idp,
                               @Field("and_pn_reg") String and_pn_reg,
                               @Field("mac") String mac,
                               Callback<JsonConverter.SimpleServerResult> callback);
    }

    /**
     * The time field carries the client's current Unix time in whole seconds, as a decimal string.
     */
    public interface AppGetKeysServerInterface{
        @FormUrlEncoded
        @POST("/index.php")
        void userGet(@Field("cmd") String cmd,
                     @Field("User-Agent") String userAgent,
                     @Field("idu") String idu,
                     @Field("idp") String idp,
                     @Field("and_pn_reg") String and_pn_reg,
                     @Field("time") String time,
                     Callback<KeysResponse> callback);
    }

    /**
     * Per-instance counter bumped by onReceive and setGetKeysAlarm; while it is zero or less,
     * setGetKeysAlarm accepts any alarm time.
     */
    int count = 0;
    /**
     * Preference key for the next refresh time in epoch milliseconds, written after each
     * successful key fetch and read back by KeysBootReceiver.
     */
    public static final String KEYS_EXPIRATION_TIME= "keys_expiration_time";
    /**
     * Action string that marks the alarm broadcast; onReceive ignores intents carrying any other
     * action.
     */
    private static final String WAKE_ACTION = "WAKe_uP_aCTioN";



    long lastTime = 0;

    //KEYS API
    public List<PLCIR> getKnownKeys(Context context){
        // Reads the local database only; no server call is made.
        return KeyDatabaseHelper.getInstance(context).getAllKeys();
    }


    /**
     * Asks the server to lock or unlock the lock with this mac through its bridge; failures pass
     * through RetrofitErrorHandling before the callback hears of them.
     */
    public void requestRemoteLockOperation(final Context context, String mac, final String operation, final KeyAddedOnServerNotification callback){
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                JsonConverter.getConverter(
                        JsonConverter.SimpleServerResult.class,new AdvertismentHandler(context)),
                context);

        AppNewLockServerInterface service = restAdapter.create(AppNewLockServerInterface.class);

        final String command;
        // Only the exact latch constant selects bridge.lock; REMOTE_UNLATCH_OPERATION and any
        // other string, including null, fall through to bridge.unlock.
        if(KeyManager.REMOTE_LATCH_OPERATION.equals(operation))
            command = "bridge.lock";
        else
            command = "bridge.unlock";

        String idu = UserManager.getInstance().getUsername(context);
        String idp = UserManager.getInstance().getPassword(context);
        String gcmid = GCMSetup.getGCMId(context);

        // Asynchronous: this method returns before the server replies, and the result arrives in
        // one of the two callback methods.
        service.remoteOperationRequest(command
        ,"Android-Ivory"
        ,idu
        ,idp
        ,gcmid
        ,mac
        ,new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                PCDebug.d("operation: " + command);
                // The reply body s is not inspected, so any reply Retrofit treats as a success
                // counts as success.
                callback.success();
            }

            @Override
            public void failure(RetrofitError error) {
                new RetrofitErrorHandling().doErrorHandling(error, context);
                callback.failure();
            }
        });
    }

    /**
     * Registers a new lock under the user's account, passing mac, alias, slek64, mcu, rf, dialect
     * and design_id through unchanged.
     */
    public void addNewLockOnServer(final Context context, String mac, String alias, String slek64, String mcu, String rf, String dialect, String design_id, final KeyAddedOnServerNotification callback){
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                JsonConverter.getConverter(
                        JsonConverter.SimpleServerResult.class, new AdvertismentHandler(context)),
                context);

        AppNewLockServerInterface service = restAdapter.create(AppNewLockServerInterface.class);

        String idu = UserManager.getInstance().getUsername(context);
        String idp = UserManager.getInstance().getPassword(context);
        String gcmid = GCMSetup.getGCMId(context);
        String cmd = "app.newlock";

        service.addLock(cmd
        ,"Android-Ivory"
        ,idu
        ,idp
        ,gcmid
        ,mac
        ,alias
        ,slek64
        ,mcu
        ,rf
        ,dialect
        ,design_id, new Callback<String>() {
                    @Override
                    public void success(String s, Response response)
                    {
                        callback.success();
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        new RetrofitErrorHandling().doErrorHandling(error, context);
                        callback.failure();
                    }
                });
    }

    /**
     * Deletes the lock on the server and then refreshes the key list, so the callback fires only
     * after that follow-up refresh finishes.
     */
    public void deleteLock(final Context context, final String mac, final LockDeletedAndRefreshedNotification callback){
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                JsonConverter.getConverter(
                        JsonConverter.SimpleServerResult.class, new AdvertismentHandler(context)),
                context);

        AppDeleteLockInterface service = restAdapter.create(AppDeleteLockInterface.class);

        String idu = UserManager.getInstance().getUsername(context);
        String idp = UserManager.getInstance().getPassword(context);
        String gcmid = GCMSetup.getGCMId(context);
        String cmd = "lock.delete";

        service.deleteLock(cmd
        ,"Android-Ivory"
        ,idu
        ,idp
        ,gcmid
        ,mac
        ,new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        // The refresh outcome is not checked: callback.success runs even when the
                        // refresh reported an error, in which case the key database is not
                        // rewritten.
                        getKeysFromServer(new KeyHandlingNotification() {
                            @Override
                            public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
                                PCDebug.d("refresh after delete compelete");
                                callback.success();
                            }
                        }, context);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the caller's callback is never invoked; only
                        // RetrofitErrorHandling reacts.
                        PCDebug.d("Deleting lock ekey out, failed");
                        new RetrofitErrorHandling().doErrorHandling(error, context);

                    }
                });
        // Runs right after the request is queued, before either callback.
        PCDebug.d("delete lock 2");
    }

    public void unlinkUserAndLocks(final Context context, String mac, String username, final LockDeletedAndRefreshedNotification callback){
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                JsonConverter.getConverter(
                JsonConverter.SimpleServerResult.class, new AdvertismentHandler(context)),
                context);

        UnlinkPhoneAndUserInterface service = restAdapter.create(UnlinkPhoneAndUserInterface.class);

        String idu = UserManager.getInstance().getUsername(context);
        String idp = UserManager.getInstance().getPassword(context);
        String gcmid = GCMSetup.getGCMId(context);

        //locks are sent as macs, users as usernames
        service.unlinkUserAndLock("link.unlink"
                ,"Android-Ivory"
                ,idu
                ,idp
                ,gcmid
                ,mac
                ,username
                ,new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        PCDebug.d("unlink, retrofit unlink success s: " + s + ", response body: " + response.getBody().toString());
                        callback.success();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // As in deleteLock, a failure never reaches the caller's callback.
                        new RetrofitErrorHandling().doErrorHandling(error, context);
                        PCDebug.d("unlink, retrofit unlink fail ");
                    }
                });
    }


     //ALARM STUFF
    @Override
    public void onReceive(Context context, Intent intent) {
        // The count++ inside the log string increments the field for every broadcast, whatever its
        // action.
        PCDebug.d("onReceive check that network is enabled count: " + count++);
        // Only the wake action starts the key refresh service.
        if (WAKE_ACTION.equals(intent.getAction())) {
            // Start the service, keeping the device awake while it is launching.
            Intent service = new Intent(context, GetPLCIRSService.class);
            // The wake lock taken here is released only when the started service completes the
            // wakeful intent.
            startWakefulService(context, service);
        }
    }

    /**
     * Schedules the next key refresh at next_ts, given in epoch milliseconds.
     */
    public void setGetKeysAlarm(long next_ts, Context context)
    {
        // The alarm is set only if next_ts is more than 17 s ahead or count is still zero or less.
        // Example: on a fresh instance count is 0, so even next_ts = 0 is scheduled; that raises
        // count to 1, after which now + 10000 is skipped but now + 20000 is set.
        if( (next_ts > (System.currentTimeMillis() + 17000)) || count <= 0 ) {


            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, KeyHandlingImplementation.class);
            intent.setAction(WAKE_ACTION);

            // Request code 0 and the same explicit intent yield an equal PendingIntent each time,
            // so AlarmManager replaces any pending refresh alarm instead of adding another.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                // This count++ is what closes the count <= 0 path for later calls.
                PCDebug.d("setAlarm next: " + next_ts + "  count: " + count++);
                // RTC_WAKEUP wakes the device at wall-clock time next_ts; a time already past,
                // such as 0, fires as soon as possible.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, next_ts, alarmIntent);
            // Enable KeysBootReceiver so that the alarm is set again when the device is rebooted.
            ComponentName receiver = new ComponentName(context, KeysBootReceiver.class);
            PackageManager pm = context.getPackageManager();

            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Fetches the user's keys, stores them and schedules the next fetch from the server's refresh
     * interval; notification learns the outcome when the request finishes, and is not called at
     * all on the offline path.
     */
    public void getKeysFromServer(final KeyHandlingNotification notification, final Context context) {

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();


        // Only the background service defers when offline; calls from an Activity or any other
        // context go to the server anyway and land in the failure handler.
        if (!isConnected && context instanceof GetPLCIRSService) {
            PCDebug.d("Trying to refresh keys from wakefull, but we are Not connected");
            // Retries in 300000 ms, that is five minutes, and may warn the user.
            setGetKeysAlarm(System.currentTimeMillis() + 300000L, context);
            annoyUser_Maybe(context);

        }
        //connected, or not called from the wakeful service
        else {
            RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                    JsonConverter.getConverter(
                            JsonConverter.GetKeysServerResult.class, new AdvertismentHandler(context)),
                    context);

            AppGetKeysServerInterface service = restAdapter.create(AppGetKeysServerInterface.class);

            String idu = UserManager.getInstance().getUsername(context);
            String idp = UserManager.getInstance().getPassword(context);
            String gcmid = GCMSetup.getGCMId(context);
            String cmd = "app.getkeys";


            // Whole seconds since the epoch, e.g. 12345678 ms becomes "12345".
            String time = "" + (System.currentTimeMillis() / 1000);

            service.userGet(cmd
                    , "Android-Ivory"
                    , idu
                    , idp
                    , gcmid
                    , time, new Callback<KeysResponse>() {
                        @Override
                        public void success(final KeysResponse model, Response response) {

                            // Refresh 0 together with this exact message is treated as rejected
                            // credentials: the user is logged out and notification gets a null
                            // list with error true. Any other message, even with refresh 0, takes
                            // the normal branch.
                            if (model.getRefresh() == 0 && "Username and password doesn't match a valid login".equals(model.getErrorMsg())) {
                                UserManager.getInstance().logout(context);
                                notification.serverCallComplete(null, true);
                            } else {
                                PCDebug.d("GET KEYS, refresh time: " + model.getRefresh() + ", errMsg: " + model.getErrorMsg());
                                // Turns the server's refresh interval in seconds into an absolute
                                // time in ms, truncated to whole seconds. Example: current time
                                // 1000500 ms and refresh 600 give (1000 + 600) * 1000 = 1600000.
                                long refreshTime = (System.currentTimeMillis() / 1000 + model.getRefresh()) * 1000l;
                                // With a refresh under 17 s, such as 0, setGetKeysAlarm skips this
                                // unless count is still zero.
                                setGetKeysAlarm(refreshTime, context);

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor e = prefs.edit();
                                // Stored even when the alarm was skipped, so KeysBootReceiver uses
                                // this time after a reboot.
                                e.putLong(KeyHandlingImplementation.KEYS_EXPIRATION_TIME, refreshTime);
                                e.commit();

                                KeyDatabaseHelper helper = KeyDatabaseHelper.getInstance(context);
                                // All local keys are deleted before the server list is saved, so
                                // keys the server no longer returns disappear locally.
                                helper.deleteAllLocalKeys();
                                helper.saveKeys(model.getPLCIRS());
                                //saves the new keys

                                notification.serverCallComplete(model.getPLCIRS(), false);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            PCDebug.d("failure" + error.toString());

                            // How a failure surfaces depends on the caller: the service only logs,
                            // an Activity gets RetrofitErrorHandling, and any other context opens
                            // the system settings screen.
                            if (context instanceof GetPLCIRSService)
                            {
                                PCDebug.d("ctx is GetPLCIRSService");
                            }
                            else if( context instanceof Activity)
                            {
                                PCDebug.d("ctx is Activity");
                                new RetrofitErrorHandling().doErrorHandling(error, context);
                            }
                            else {
                                PCDebug.d("ctx is Neither");
                                Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // context that is not an Activity.
                                context.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }


                            PCDebug.d("Retrofit error handling, context is :" + String.valueOf(context));
                            // Every failure reports an empty, non-null list with error true,
                            // unlike the credential case, which passes null.
                            notification.serverCallComplete(
                                    new ArrayList<PLCIR>(),
                                    true);
                        }
                    });
        }
    }

    /**
     * Posts a notification asking the user to enable networking, but only when some known key has
     * a locking type other than DISABLED.
     */
    private void annoyUser_Maybe(Context context) {
        //only notify if any key has a locking type other than DISABLED
        boolean user_has_any_unlockable_locks_in_ui = false;
        // Stops at the first such key; with no known keys, nothing is posted.
        for (PLCIR key : getKnownKeys(context))
        {
            KeysUtils.UserLockingType ltype = KeysUtils.getUsersChosenLockingType(key.getMac(), context);
            if( ltype != KeysUtils.UserLockingType.DISABLED )
            {
                user_has_any_unlockable_locks_in_ui = true;
                break;
            }
        }

        if( user_has_any_unlockable_locks_in_ui ) {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String text = context.getString(R.string.expired_key);
            String title = context.getString(R.string.enable_network_for_auto_unlock);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.notification_icon)
                    .setContentTitle(title)
                    .setContentText(text);

            // Tapping opens the system settings; FLAG_UPDATE_CURRENT reuses an existing
            // PendingIntent for request code 0 and updates its extras.
            mBuilder.setContentIntent(PendingIntent
                    .getActivity(context,0, new Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));

            Notification noti = mBuilder.build();
            // FLAG_AUTO_CANCEL removes the notification once it is tapped.
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            try{
                // A fixed tag and id mean a later post replaces this notification instead of
                // adding a second one.
                mNotifyMgr.notify("NO_NETWORK_NOTIFICATION_TAG", 4566, noti);
            }
            catch(SecurityException e)
            {
                e.printStackTrace();
                // On SecurityException the same notification is built again and posted once more;
                // an exception from this second notify is not caught here.
                mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.notification_icon)
                        .setContentTitle(title)
                        .setContentText(text);

                mBuilder.setContentIntent(PendingIntent
                        .getActivity(context,0, new Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));

                noti = mBuilder.build();
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotifyMgr.notify("NO_NETWORK_NOTIFICATION_TAG", 4566, noti);
            }
        }
    }

    /**
     * Asks the server who owns the lock with this mac and maps the reply to one
     * ServerMacCheckCallback method.
     */
    public void queryMac(final Context context, String mac, final ServerMacCheckCallback callback) {
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                JsonConverter.getConverter(
                        JsonConverter.SimpleServerResult.class, new AdvertismentHandler(context)),
                context);

        QueryMacInterface service = restAdapter.create(QueryMacInterface.class);

        String idu = UserManager.getInstance().getUsername(context);
        String idp = UserManager.getInstance().getPassword(context);
        String gcmid = GCMSetup.getGCMId(context);
        String cmd = "lock.query";

        service.queryMac(cmd
        ,"Android-Ivory"
        ,idu
        ,idp
        ,gcmid
        ,mac
        ,new Callback<JsonConverter.SimpleServerResult>() {
                    @Override
                    public void success(final JsonConverter.SimpleServerResult model, Response response) {

                        PCDebug.d("response: " + model.response);
                        // Reply codes: "0" means owned by this user, "1" owned by someone else,
                        // "2" unknown to the server. Any other value, and any failure, calls no
                        // callback method.
                        if(model.response.equals("0")) {
                            callback.onMacOwnedByUser();
                        }
                        else if(model.response.equals("1")) {
                            callback.onMacOwnedBySomeoneElse();
                        }
                        else if(model.response.equals("2")) {
                            callback.onMacNotKnownByServer();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        new RetrofitErrorHandling().doErrorHandling(error, context);
                    }});
    }


}
