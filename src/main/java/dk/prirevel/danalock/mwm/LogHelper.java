/*
 * Builds lock event records as hand-assembled JSON strings, stores each one in a local
 * SQLite-backed log, then tries to upload the stored backlog to a logging server in one
 * form-encoded POST. postConnectionLogging reads current values from an MWMDevice for a few event
 * kinds and hands them to pushLogEvent. pushLogEvent names each value by its position in that
 * event's parameter list. postConnectionLoggingError builds an error record directly. Both store
 * first and then call pollLogEntries, which sends only when a network is connected and asks the
 * store to clear entries only after the server reports success, so offline or failed uploads keep
 * their entries for a later poll.
 */
package dk.prirevel.danalock.mwm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.prirevel.mwm_service.MWMDevice;

import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * This class is to push events, errors and so on, to a central server database
 */
public class LogHelper {
    private static final String TAG = LogHelper.class.getSimpleName();

    private static final boolean D = false;

    /**
     * Event ids run from 1 to 35 with no gaps, because pushLogEvent finds an event's parameter
     * names at LOG_EVENT_INFO[id - 1]. A new id must be added here and appended to LOG_EVENT_INFO
     * at the matching position.
     */
    public static final int EVENT_ID_LATCH = 1;
    public static final int EVENT_ID_UNLATCH = 2;
    public static final int EVENT_ID_AUTOUNLATCH = 3;
    public static final int EVENT_ID_AUTOLATCH = 4;
    public static final int EVENT_ID_MOTORSETTINGSCHANGED = 5;
    public static final int EVENT_ID_BLESETTINGSCHANGED = 6;
    public static final int EVENT_ID_BATTERYSETTINGSCHANGED = 7;
    public static final int EVENT_ID_LOCKERROREVENT = 8;
    public static final int EVENT_ID_PINSET = 9;
    public static final int EVENT_ID_PINDELETE = 10;
    public static final int EVENT_ID_ADMINPINSET = 11;
    public static final int EVENT_ID_ADMINDELETE = 12;
    public static final int EVENT_ID_PINDATERESTRICTIONSET = 13;
    public static final int EVENT_ID_PINWEEKRESTRICTIONSET = 14;
    public static final int EVENT_ID_LOCKMOUNTED = 15;
    public static final int EVENT_ID_LOCKDEMOUNTED = 16;
    public static final int EVENT_ID_FACTORY_RESET = 17;
    public static final int EVENT_ID_BLUETOOTHERROR = 18;

    public static final int EVENT_ID_SLEKUPDATEDSUCCES = 19;
    public static final int EVENT_ID_SLEKUPDATEDFAIL = 20;
    public static final int EVENT_ID_MANUAL_LATCH = 21;
    public static final int EVENT_ID_MANUAL_UNLATCH = 22;
    public static final int EVENT_ID_USERBUTTON_LATCH = 23;
    public static final int EVENT_ID_USERBUTTON_UNLATCH = 24;
    public static final int EVENT_ID_NC_TIMER_LATCH = 25;
    public static final int EVENT_ID_ZWAVE_LATCH = 26;
    public static final int EVENT_ID_ZWAVE_UNLATCH = 27;
    public static final int EVENT_ID_KEYPAD_LATCH = 28;
    public static final int EVENT_ID_KEYPAD_UNLATCH = 29;
    public static final int EVENT_ID_OFFLINEAPP_LATCH = 30;
    public static final int EVENT_ID_OFFLINEAPP_UNLATCH = 31;

    public static final int EVENT_ID_ASYNC_USERPIN_UPDATE = 32;
    public static final int EVENT_ID_ASYNC_USERPIN_DELETE = 33;
    public static final int EVENT_ID_ASYNC_LOCK_SETUP = 34;
    public static final int EVENT_ID_NEW_ADMIN_PIN = 35;


    /**
     * Position i in each array names the i-th value passed to pushLogEvent for that event, so the
     * call order must follow these arrays. Passing more values than names throws inside
     * pushLogEvent, which then stores nothing and returns false.
     */
    private static final String[] EVENT_PARAMS_LATCH = {"batterylevel", "errorcount", "latchcount", "unlatchcount", "locktime"};
    private static final String[] EVENT_PARAMS_UNLATCH = {"batterylevel", "errorcount", "latchcount", "unlatchcount", "locktime"};
    private static final String[] EVENT_PARAMS_AUTOUNLATCH = {"batterylevel", "errorcount", "latchcount", "unlatchcount", "locktime"};
    /**
     * Single empty-name arrays fit events that are normally pushed with no values; at most one
     * value fits them.
     */
    private static final String[] EVENT_PARAMS_AUTOLATCH = {""};
    private static final String[] EVENT_PARAMS_MOTORSETTINGSCHANGED = {"invert", "degress", "mode", "speed", "nctime", "sound", "turnandgo", "unlatchhold", "async", "locktime"};
    private static final String[] EVENT_PARAMS_BLESETTINGSCHANGED = {"antenne", "advertising", "connection", "scan"};
    private static final String[] EVENT_PARAMS_BATTERYSETTINGSCHANGED = {"batterylevel", "batterytype", "alarmvalue"};
    private static final String[] EVENT_PARAMS_LOCKERROREVENT = {"eventerror"};
    private static final String[] EVENT_PARAMS_PINSET = {""};
    private static final String[] EVENT_PARAMS_PINDELETE = {"pinid"};
    private static final String[] EVENT_PARAMS_ADMINPINSET = {""};
    private static final String[] EVENT_PARAMS_ADMINDELETE = {""};
    private static final String[] EVENT_PARAMS_PINDATERESTRICTIONSET = {"pinid"};
    private static final String[] EVENT_PARAMS_PINWEEKRESTRICTIONSET = {"pinid"};
    private static final String[] EVENT_PARAMS_LOCKMOUNTED = {""};
    private static final String[] EVENT_PARAMS_LOCKDEMOUNTED = {""};
    private static final String[] EVENT_PARAMS_FACTORY_RESET = {""};
    private static final String[] EVENT_PARAMS_BLUETOOTHERROR = {""};

    private static final String[] EVENT_PARAMS_SLEKUPDATEDSUCCES = {""};
    private static final String[] EVENT_PARAMS_SLEKUPDATEDFAIL = {""};

    private static final String[] EVENT_PARAMS_MANUAL_LATCH = {""};
    private static final String[] EVENT_PARAMS_MANUAL_UNLATCH = {""};
    private static final String[] EVENT_PARAMS_USERBUTTON_LATCH = {""};
    private static final String[] EVENT_PARAMS_USERBUTTON_UNLATCH = {""};
    private static final String[] EVENT_PARAMS_NC_TIMER_LATCH = {""};
    private static final String[] EVENT_PARAMS_ZWAVE_LATCH = {""};
    private static final String[] EVENT_PARAMS_ZWAVE_UNLATCH = {""};
    private static final String[] EVENT_PARAMS_KEYPAD_LATCH = {""};
    private static final String[] EVENT_PARAMS_KEYPAD_UNLATCH = {"pinid"};
    private static final String[] EVENT_PARAMS_OFFLINEAPP_LATCH = {"pinid"};
    private static final String[] EVENT_PARAMS_OFFLINEAPP_UNLATCH = {"pinid"};

    private static final String[] EVENT_PARAMS_ASYNC_USERPIN_UPDATE = {"pinid"};
    private static final String[] EVENT_PARAMS_ASYNC_USERPIN_DELETE = {"pinid"};
    private static final String[] EVENT_PARAMS_ASYNC_LOCK_SETUP = {"setup param"};

    private static final String[] EVENT_PARAMS_NEW_ADMIN_PIN = {""};

    //! All event params, combined in one array
    private static final String[][] LOG_EVENT_INFO = {EVENT_PARAMS_LATCH, EVENT_PARAMS_UNLATCH, EVENT_PARAMS_AUTOUNLATCH, EVENT_PARAMS_AUTOLATCH,
            EVENT_PARAMS_MOTORSETTINGSCHANGED, EVENT_PARAMS_BLESETTINGSCHANGED, EVENT_PARAMS_BATTERYSETTINGSCHANGED,
            EVENT_PARAMS_LOCKERROREVENT, EVENT_PARAMS_PINSET, EVENT_PARAMS_PINDELETE, EVENT_PARAMS_ADMINPINSET, EVENT_PARAMS_ADMINDELETE,
            EVENT_PARAMS_PINDATERESTRICTIONSET, EVENT_PARAMS_PINWEEKRESTRICTIONSET, EVENT_PARAMS_LOCKMOUNTED, EVENT_PARAMS_LOCKDEMOUNTED,
            EVENT_PARAMS_FACTORY_RESET, EVENT_PARAMS_BLUETOOTHERROR,  EVENT_PARAMS_SLEKUPDATEDSUCCES, EVENT_PARAMS_SLEKUPDATEDFAIL,
            EVENT_PARAMS_MANUAL_LATCH, EVENT_PARAMS_MANUAL_UNLATCH,  EVENT_PARAMS_USERBUTTON_LATCH, EVENT_PARAMS_USERBUTTON_UNLATCH,
            EVENT_PARAMS_NC_TIMER_LATCH, EVENT_PARAMS_ZWAVE_LATCH, EVENT_PARAMS_ZWAVE_UNLATCH, EVENT_PARAMS_KEYPAD_LATCH,
            EVENT_PARAMS_KEYPAD_UNLATCH, EVENT_PARAMS_OFFLINEAPP_LATCH, EVENT_PARAMS_OFFLINEAPP_UNLATCH, EVENT_PARAMS_ASYNC_USERPIN_UPDATE,
            EVENT_PARAMS_ASYNC_USERPIN_DELETE, EVENT_PARAMS_ASYNC_LOCK_SETUP, EVENT_PARAMS_NEW_ADMIN_PIN};

    /**
     * Used for the connectivity check, the stored credentials, the GCM id and building the REST
     * adapter.
     */
    Context maincontext;
    /**
     * Holds log records until an upload succeeds; each record is written here before any network
     * attempt.
     */
    private MySQLiteLogHelper mMySQLiteLogHelper;

    /**
     * Package-private, so instances are created within this package; the local store is opened
     * from the same context.
     */
    LogHelper(Context context){
        this.maincontext = context;
        mMySQLiteLogHelper = new MySQLiteLogHelper(context);
    }


    /*
       This method is to handle post connection logging
       * Return false if event id is not handled or if the push fails
     */
    //! Post connection logging, pushes the current params of the lock for the given event
    public boolean postConnectionLogging(int eventid, com.prirevel.mwm_service.MWMDevice device){
        // Only latch, unlatch, auto-unlatch, motor, BLE and battery events are built here; other
        // ids fall to the default case.
        boolean retval = true;
        try{
            switch(eventid){

                case EVENT_ID_LATCH:
                case EVENT_ID_UNLATCH:
                case EVENT_ID_AUTOUNLATCH:
                    // Five values in the order of EVENT_PARAMS_LATCH: battery level, error count,
                    // latch count, unlatch count and lock time. The lock time is narrowed to int.
                    retval = pushLogEvent(device.getKey().getMac(),
                            eventid,
                            device.getmBatterySetup().getValue(),
                            device.getErrors(),
                            device.getLatches(),
                            device.getUnlatches(),
                            (int)device.getLockTime());
                    break;
                // Values are named by position in EVENT_PARAMS_MOTORSETTINGSCHANGED.
                case EVENT_ID_MOTORSETTINGSCHANGED:retval = pushLogEvent(device.getKey().getMac(),
                        eventid,
                        device.getmLockSetup().getDir(),
                        device.getmLockSetup().getDegrees(),
                        device.getmLockSetup().getMode(),
                        device.getmLockSetup().getSpeed(),
                        device.getmLockSetup().getNCTime(),
                        device.getmLockSetup().getSound(),
                        device.getmLockSetup().getTurnAndGo(),
                        device.getmLockSetup().getUnlatchHold(),
                        device.getmLockSetup().getAsync(),
                        (int)device.getLockTime());
                    break;
                // Four values map in order to antenne, advertising, connection and scan.
                case EVENT_ID_BLESETTINGSCHANGED:retval = pushLogEvent(device.getKey().getMac(),
                        eventid,
                        device.mBluetoothSetup.getAntenna(),
                        device.mBluetoothSetup.getAdvertising(),
                        device.mBluetoothSetup.getConnection(),
                        device.mBluetoothSetup.getScan());
                    break;
                case EVENT_ID_BATTERYSETTINGSCHANGED:
                    // Three values map in order to batterylevel, batterytype and alarmvalue.
                    retval = pushLogEvent(device.getKey().getMac(),
                            eventid,
                            device.getmBatterySetup().getValue(),
                            device.getmBatterySetup().getType(),
                            device.getmBatterySetup().getAlarm());
                    break;
                // Ids with parameter lists that are not handled above, such as PINSET, also end
                // here and are not stored; callers push those through pushLogEvent directly.
                default:
                    PCDebug.d("eventID from lock operation: "+eventid);
                    retval = false;
                    break;
            }

        }catch (Exception e){
            PCDebug.d(e.toString());
        }
        finally {
            // Returning from finally means the method never throws; it yields whatever retval held
            // when control left the try block.
            return retval;
        }
    }

    /*
        Below method can be called from different places and can push any event to server side logging
        If eventid or params are wrong, false is returned
        The params are passed in a Vararg list
        The params must be provided in the spec, given above in EVENT_PARAM_...
        The eventid must be on from the list in EVENT_ID_...

        Example:
        pushLogEvent(MAC, eventid of set pin, pin id);
     */
    public boolean pushLogEvent(String mac, int eventid, int... params){
        // Becomes true only once the record has been stored and an upload has been attempted.
        boolean retval = false;
        try{
            int c = 0;
            // Seconds since the epoch; the value is kept as a long for the store but narrowed to
            // int in the JSON.
            long timestamp = System.currentTimeMillis()/1000;
            // The JSON is concatenated by hand: the mac string is wrapped in quotes without
            // escaping, and numbers are written bare. For example, pushLogEvent(mac, 10, 4) yields
            // {"mac":"…","eventid":10,"phonetime":…,"tsmb":0,"pinid":4}.
            String jsonraw = "{";
            jsonraw += simplejsonitemgenerator("mac", mac, false);
            jsonraw += simplejsonitemgenerator("eventid", eventid, true);
            jsonraw+= simplejsonitemgenerator("phonetime", (int)timestamp, true);
            jsonraw+= simplejsonitemgenerator("tsmb", 0, true);
            for(int param : params){
                // The row is eventid - 1 and the column is the value's position. An id below 1 or
                // above 35, or an extra value, throws ArrayIndexOutOfBoundsException, which is
                // caught below and makes the method return false.
                jsonraw+=simplejsonitemgenerator(LOG_EVENT_INFO[eventid - EVENT_ID_LATCH][c],param,true);
                c++;
            }
            jsonraw+="}";
            PCDebug.d("json obj "+jsonraw);
            // Storing before uploading means a failed or skipped upload does not lose the record.
            mMySQLiteLogHelper.addLogEntry(eventid,timestamp,mac,jsonraw);
            // Each push also tries to send the whole stored backlog, not just this record.
            pollLogEntries();
            retval = true;
        }
        catch (Exception ee) {
            PCDebug.d(ee.toString());

        }
        return retval;
    }


    /*
        This method takes all entries from mMySQLiteLogHelper and pushes to logging server
     */
    public void pollLogEntries(){
        // With no connected network nothing happens, and stored entries wait for the next call.
        if(isNetworkAvailable()) {
            try {
                PCDebug.d("pollLogEntries");
                List<MySQLiteLogHelper.LogEntry> allentries = mMySQLiteLogHelper.getAllLogEntries(0);
                // Server replies are converted to SimpleServerResult, which the success callback
                // reads.
                RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(maincontext)), maincontext);
                // These credentials and identifiers travel as the form fields idu, idp, and_pn_reg
                // and idi.
                String idu = UserManager.getInstance().getUsername(maincontext);
                String idp = UserManager.getInstance().getPassword(maincontext);
                String gcmId = GCMSetup.getGCMId(maincontext);
                String deviceId = UserManager.getInstance().getDeviceId(maincontext);
                Map<String, String> logParams = new HashMap<String, String>();
                // c numbers only the entries that parse, so the field names stay contiguous
                // (log_0, log_1, …). lastId takes the highest id over every entry read, including
                // ones that fail to parse.
                int c = 0;
                int lastId = 0;
                for (MySQLiteLogHelper.LogEntry log : allentries) {
                    lastId = Math.max(lastId, log.getId());
                    try {
                        // Parsing checks that the stored text is valid JSON; toString then
                        // re-serializes it as the field value.
                        JSONObject j = new JSONObject(log.getLogentry());
                        logParams.put("log_" + c, j.toString());
                        c++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A separate final copy is needed because lastId is reassigned in the loop and so
                // cannot be captured by the anonymous callback.
                final int uploadedUpTo = lastId;
                AppLog service = restAdapter.create(AppLog.class);
                // Retrofit's Callback form runs the request asynchronously, so this method returns
                // before the server answers. An empty backlog still sends a request, with no log_
                // fields.
                service.appLog("app.log",
                        "Android-Ivory",
                        idu,
                        idp,
                        gcmId,
                        deviceId,
                        logParams,
                        new Callback<JsonConverter.SimpleServerResult>() {
                            public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                                PCDebug.d("success?: " + simpleServerResult.getResult() + "-");
                                // Clears the entries read above, including those skipped for bad
                                // JSON; entries stored since then wait for the next poll.
                                mMySQLiteLogHelper.clearLog(uploadedUpTo);
                            }

                            // Entries stay stored, and the next push or poll resends them along
                            // with newer ones.
                            public void failure(RetrofitError error) {
                                PCDebug.d("Failure, we should not delete any local stuff");
                            }
                        });
            } catch (Exception ee) {
                PCDebug.d(ee.toString());

            }
        }
    }


    /**
     * getActiveNetworkInfo returns null when no network is active, so both the null check and
     * isConnected are needed.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager= (ConnectivityManager) this.maincontext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Writes "name":"value" with the value quoted and not escaped. The leading comma is left off
     * only for the first item of an object.
     */
    private String simplejsonitemgenerator(String name, String value, boolean seperate){
        String retval = "";
        if(seperate){
            retval += ",";
        }
        retval += "\"" + name + "\":";
        return retval + "\"" + value + "\"";
    }


    /**
     * Same shape as the string overload, but the number is written without quotes.
     */
    private String simplejsonitemgenerator(String name, int value, boolean seperate){
        String retval = "";
        if(seperate){
            retval += ",";
        }
        retval += "\"" + name + "\":";
        return retval + value;
    }

    public interface AppLog
    {
        @FormUrlEncoded
        @POST("/index.php")
        void appLog(
                @Field("cmd") String cmd,
                @Field("User-Agent") String UserAgent,
                @Field("idu") String idu,
                @Field("idp") String idp,
                @Field("and_pn_reg") String and_pn_reg,
                @Field("idi") String idi,
                @FieldMap Map<String, String> logparams,
                Callback<JsonConverter.SimpleServerResult> callback);
    }

    /**
     * Builds an error record under errEventID with hci_err from userError and lock_err from
     * errCodeFromLock. It bypasses LOG_EVENT_INFO, so any id is accepted. Like pushLogEvent, it
     * stores the record, polls, and returns false only if an exception is thrown along the way.
     */
    public boolean postConnectionLoggingError(int logEventID, int errCodeFromLock, int userError, int errEventID, com.prirevel.mwm_service.MWMDevice device){
        boolean retval = false;
        try{
            PCDebug.d("postConnectionLoggingError");
            String mac = device.getKey().getMac();
            int eventid = errEventID;
            long timestamp = System.currentTimeMillis() / 1000;
            String jsonraw = "{";
            jsonraw += simplejsonitemgenerator("mac", mac, false);
            jsonraw += simplejsonitemgenerator("eventid", eventid, true);
            jsonraw += simplejsonitemgenerator("phonetime", (int) timestamp, true);
            jsonraw += simplejsonitemgenerator("tsmb", 0, true);
            jsonraw += simplejsonitemgenerator("hci_err", userError, true);
            jsonraw += simplejsonitemgenerator("lock_err", errCodeFromLock, true);

            // Joins manufacturer, model, release version and build id with ", ", for example
            // "maker, model, 9, id".
            String forTheLogs = Build.MANUFACTURER + ", " +  Build.MODEL + ", " + Build.VERSION.RELEASE + ", " + Build.ID;
            // Phone details are only attached for lock error 133
            if (errCodeFromLock == 133) {
                // Written as a quoted string through the unescaped string overload.
                jsonraw += simplejsonitemgenerator("phone", forTheLogs, true);

            }

            jsonraw += "}";

            // The same store-then-upload order as pushLogEvent, so the record survives a failed
            // upload.
            mMySQLiteLogHelper.addLogEntry(eventid, timestamp, mac, jsonraw);
            pollLogEntries();
            retval = true;
        }catch (Exception ee) {
            PCDebug.d(ee.toString());

        }
        return retval;
    }
}
