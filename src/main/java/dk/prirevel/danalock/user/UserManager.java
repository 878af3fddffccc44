/*
 * Singleton that reads stored credentials and a generated device id, logs in and out, creates a
 * user, registers the phone's Bluetooth name and requests a password reset. Each server task
 * builds a RestAdapter with a JsonConverter for its expected reply and posts a form to /index.php
 * with a cmd string naming the action. Login, account creation and phone registration also fill in
 * the stored username, password and push id. Replies arrive asynchronously and are passed to a
 * LoadingCompleteInterface as a success flag and a message. Credentials live in
 * UserDatabaseHelper, while the device id and the phone-registration flag live in
 * SharedPreferences.
 */
package dk.prirevel.danalock.user;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.database.KeyDatabaseHelper;
import dk.prirevel.danalock.database.UserDatabaseHelper;
import dk.prirevel.danalock.gcmmessages.AdvertismentHandler;
import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.geofence.GeofenceManager;
import dk.prirevel.danalock.interfaces.LoadingCompleteInterface;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.models.UserResponse;
import dk.prirevel.danalock.utils.NotificationsHandler;
import dk.prirevel.danalock.utils.PCDebug;
import dk.prirevel.danalock.utils.RetrofitErrorHandling;

import java.util.UUID;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class UserManager {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static UserManager ourInstance = new UserManager();

    User user;
    /**
     * Preference key for the generated device id, kept in the preferences file named by DEVICE_ID.
     */
    private static final String PREF_GUUID = "danalock.prirevel.dk.deiceid.guuid";
    /**
     * Name of the preferences file that holds the device id, not the id itself.
     */
    protected static String DEVICE_ID = "deivce_id_identifier";
    /**
     * Preferences file and key for the flag that is set once the phone name is registered.
     */
    private static final String PHONE_NAME_REGISTRATION = "phone_name_on_server";
    private static final String PHONE_NAME_REGISTERED = "phone_name_registered_on_server";

    public static UserManager getInstance() {
        return ourInstance;
    }

    private UserManager() {

    }

    /**
     * Builds the id from the first 12 of the 32 hex digits of a random UUID with its dashes
     * removed and saves it, so later calls return the stored value instead of a new one.
     */
    public static String getDeviceId(Context context) {
        String guuid = context.getSharedPreferences(DEVICE_ID, Context.MODE_PRIVATE).getString(PREF_GUUID, null);
        if (guuid == null) {
            guuid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            context.getSharedPreferences(DEVICE_ID, Context.MODE_PRIVATE).edit().putString(PREF_GUUID, guuid).apply();
        }
        PCDebug.d("length: " + guuid.length() + ", GUUID: " + guuid);

        return guuid;
    }

    /**
     * Returns the name of the device's Bluetooth adapter, which registerPhoneName sends as the
     * phone's alias.
     */
    public static String getDeviceBTAlias(Context context) {

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter.getName();
    }

    public String getUsername(Context context) {
        UserDatabaseHelper helper = UserDatabaseHelper.getInstance(context);
        return helper.getUsername();
    }

    public String getPassword(Context context) {
        UserDatabaseHelper helper = UserDatabaseHelper.getInstance(context);
        return helper.getPassword();
    }

    public boolean isLoggedIn(Context context) {
        return UserDatabaseHelper.getInstance(context).isLoggedin();
    }

    /**
     * Any logged-in user is logged out first and the new credentials are saved, so idu and idp
     * below are read back from the database for the app.authenticate request.
     */
    public void login(String username, String password, final LoadingCompleteInterface loginActivity, final Context context) {

        final UserDatabaseHelper helper = UserDatabaseHelper.getInstance(context);
        if (helper.isLoggedin()) {
            helper.onUserLogout();
        }
        helper.saveUser(username, password);

        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.UserAuthenticationServerResult.class, new AdvertismentHandler(context)), context);

        AppAuthenticate service = restAdapter.create(AppAuthenticate.class);
        String idu = getInstance().getUsername(context);
        String idp = getInstance().getPassword(context);
        String gcmId = GCMSetup.getGCMId(context);
        service.appAuth("app.authenticate", "Android-Ivory", idu, idp, gcmId, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // Login counts as successful only when the reply carries a non-empty role, which
                // is passed on as the message. Otherwise the saved credentials are dropped, and
                // the listener gets the server's error message, or the network headline when the
                // reply is null.
                if(userResponse != null && userResponse.getRole() != null && !userResponse.getRole().isEmpty()) {
                    loginActivity.loadingComplete(true, userResponse.getRole());
                }
                else {
                    UserDatabaseHelper helper = UserDatabaseHelper.getInstance(context);
                    helper.onUserLogout();
                    loginActivity.loadingComplete(false, userResponse != null ? userResponse.getErrorMsg() : context.getString(R.string.network_error_headline));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport failure drops the saved credentials in the same way and reports the
                // network error headline before the shared error handling runs.
                UserDatabaseHelper helper = UserDatabaseHelper.getInstance(context);
                helper.onUserLogout();
                loginActivity.loadingComplete(false, context.getString(R.string.network_error_headline));
                new RetrofitErrorHandling().doErrorHandling(error, context);
            }
        });

    }




    /**
     * Clears the stored user, then removes each stored key's chosen lock type and geofence by its
     * MAC. The loop runs before deleteAllLocalKeys so it still sees the keys.
     */
    public void logout(Context context) {
        UserDatabaseHelper.getInstance(context).onUserLogout();
        for (PLCIR p : KeyDatabaseHelper.getInstance(context).getAllKeys()) {
            KeysUtils.removeUsersChosenUserLockType(p.getMac(), context);
            // The removal callback only logs, whatever result type it receives.
            GeofenceManager.getInstance().removeGeofence(context, p.getMac(), new GeofenceManager.GeofenceCallback() {
                @Override
                public void onResult(GeofenceManager.GeofenceCallback.ResultType resultType) {
                    PCDebug.i("Geofence removed for lock");
                }
            });
        }
        KeyDatabaseHelper.getInstance(context).deleteAllLocalKeys();
        NotificationsHandler.dismissAllNotifications(context);
    }

    /**
     * Sends the app.newuser command with the new account's details; the credentials are saved
     * locally only after the server reports success.
     */
    public void createUser(final String user, final String password, final String mail, String street, String zipcode, String city, final LoadingCompleteInterface newUserActivity, final Context context) {
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.NewUserServerResult.class, new AdvertismentHandler(context)), context);

        UserNewExtended service = restAdapter.create(UserNewExtended.class);
        String idu = getInstance().getUsername(context);
        // Empty stored credentials become null, which Retrofit leaves out of the form, so a device
        // with no account sends no idu or idp.
        if("".equals(idu)) idu = null;
        String idp = getInstance().getPassword(context);
        if("".equals(idp)) idp = null;
        String gcmId = GCMSetup.getGCMId(context);
        String deviceId = getDeviceId(context);

        // The address fields are joined with commas, e.g. Street 1, 1234 and Town give Street 1,
        // 1234, Town; empty fields still leave their separators.
        service.userNew("app.newuser", "Android-Ivory", idu, idp, gcmId, deviceId, user, password, mail, street+", "+zipcode+", "+city, new Callback<JsonConverter.SimpleServerResult>() {

            @Override
            public void success(JsonConverter.SimpleServerResult newUserResponse, Response response) {
                if (newUserResponse != null) {
                    // An errorNo of 0 means the account was created: the credentials are saved so
                    // later calls use the new user, and the response text becomes the message. Any
                    // other errorNo reports the server's error text.
                    if(newUserResponse.getResult().getErrorNo() == 0) {
                        UserDatabaseHelper.getInstance(context).saveUser(user, password);
                        newUserActivity.loadingComplete(true, newUserResponse.getResponse());
                    }
                    else {
                        PCDebug.d("response: " + newUserResponse.getResponse() + ", result.no: " + newUserResponse.getResult().getErrorNo());
                        newUserActivity.loadingComplete(false, newUserResponse.getResult().getError());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                new RetrofitErrorHandling().doErrorHandling(error, context);

                // A transport failure reports Retrofit's error message to the listener after the
                // shared error handling.
                newUserActivity.loadingComplete(false, error.getMessage());
            }
        });
    }

    /**
     * False until registerPhoneName has succeeded once.
     */
    public static boolean phoneIsRegisteredOnServer(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PHONE_NAME_REGISTRATION, Context.MODE_PRIVATE);
        return preferences.getBoolean(PHONE_NAME_REGISTERED, false);
    }

    /**
     * Registers this phone with the app.newphone command, sending the generated device id as both
     * idi and udid, the Bluetooth name as alias, and a null number, which Retrofit omits.
     */
    public static void registerPhoneName(final LoadingCompleteInterface loadingListener, final Activity activity) {

        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(activity)), activity);

        AppAuthenticate service = restAdapter.create(AppAuthenticate.class);
        String idu = getInstance().getUsername(activity);
        String idp = getInstance().getPassword(activity);
        String gcmId = GCMSetup.getGCMId(activity);
        String deviceId = UserManager.getDeviceId(activity);
        String alias = UserManager.getDeviceBTAlias(activity);
        String udid = UserManager.getDeviceId(activity);
        String number = null;


        service.appNewPhone("app.newphone", "Android-Ivory", idu, idp, gcmId, deviceId, alias, udid, number, new Callback<JsonConverter.SimpleServerResult>() {

            @Override
            public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                // The listener is told of success before the flag is committed, and the reply
                // content is not inspected.
                loadingListener.loadingComplete(true, "");
                SharedPreferences preferences = activity.getSharedPreferences(PHONE_NAME_REGISTRATION, Context.MODE_PRIVATE);
                preferences.edit().putBoolean(PHONE_NAME_REGISTERED, true).commit();
                PCDebug.i("saved phone name on server");
            }

            @Override
            public void failure(RetrofitError error) {
                loadingListener.loadingComplete(false, activity.getString(R.string.network_error_headline));
                new RetrofitErrorHandling().doErrorHandling(error, activity);


            }
        });
    }



    /**
     * Retrofit definitions for login and phone registration, both asynchronous form POSTs to
     * /index.php.
     */
    public interface AppAuthenticate {

        @FormUrlEncoded
        @POST("/index.php")
        void appAuth(@Field("cmd") String cmd, @Field("User-Agent") String userAgent, @Field("idu") String idu, @Field("idp") String idp, @Field("and_pn_reg") String and_pn_reg, Callback<UserResponse> callback);

        @FormUrlEncoded
        @POST("/index.php")
        void appNewPhone(
                @Field("cmd") String cmd,
                @Field("User-Agent") String userAgent,
                @Field("idu") String idu,
                @Field("idp") String idp,
                @Field("and_pn_reg") String pnreg,
                @Field("idi") String idi,
                @Field("alias") String alias,
                @Field("udid") String udid,
                @Field("number") String number, //optional
                Callback<JsonConverter.SimpleServerResult> callback);
    }

    /**
     * Asks the server to start a password reset for idstr with the user.passwordreset command; any
     * successful reply is reported as success without reading its content.
     */
    public static void sendPasswordResetRequest(String idstr, final LoadingCompleteInterface onEmailSentHandler, final Activity activity) {
        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(
                JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, new AdvertismentHandler(activity)) ,activity);


        User service = restAdapter.create(User.class);
        service.resetPassword("user.passwordreset", "Android-Ivory", idstr, new Callback<JsonConverter.SimpleServerResult>() {


            @Override
            public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                onEmailSentHandler.loadingComplete(true, "");
            }

            @Override
            public void failure(RetrofitError error) {
                onEmailSentHandler.loadingComplete(false, activity.getString(R.string.network_error_headline));
                new RetrofitErrorHandling().doErrorHandling(error, activity);
            }
        });
    }

    /**
     * Form fields for account creation: idu through idi identify the caller and the device, and
     * the rest describe the new account.
     */
    public interface UserNewExtended {

        @FormUrlEncoded
        @POST("/index.php")
        void userNew(
                @Field("cmd") String cmd,
                @Field("User-Agent") String userAgent,
                @Field("idu") String idu,
                @Field("idp") String idp,
                @Field("and_pn_reg") String pnreg,
                @Field("idi") String idi,

                @Field("user") String username,
                @Field("password") String password,
                @Field("mail") String mail,
                @Field("address") String address,
                Callback<JsonConverter.SimpleServerResult> callback);
    }

    /**
     * Retrofit definition for the password reset request, which sends only idstr and no stored
     * credentials.
     */
    public interface User {

        @FormUrlEncoded
        @POST("/index.php")
        void resetPassword(@Field("cmd") String cmd, @Field("User-Agent") String userAgent, @Field("idstr") String idstr, Callback<JsonConverter.SimpleServerResult> callback);

    }

}
