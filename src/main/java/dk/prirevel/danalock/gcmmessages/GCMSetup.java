package dk.prirevel.danalock.gcmmessages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.prirevel.danalock.utils.PCDebug;

import java.io.IOException;

/**
 *         This class is responsible for handling all things concerning GCM
 *         * Retrieving sender key(ID)
 *         * setup of GCM
 */

public class GCMSetup {


    private Context context;
    private Activity activity;

    private static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final String GCMPREF = "gcm_pref";
    private final String GCM_ID = "gcm_id";

    static final String APP_VERSION = "appVersion";

    /**
     * Full convenience method used if not needing to check play services
     */
    public GCMSetup(Context context, boolean shouldAttemptInit) {
        // Without an activity, a recoverable Play Services error cannot show its dialog. The check
        // then just fails and no registration happens.
        this(context, null, shouldAttemptInit);
    }

    /**
     * Boot strapping a GCM instance in the context.
     */
    public GCMSetup(Context context, Activity activity, boolean shouldAttemptInit) {
        this.activity = activity;
        this.context = context;
        if (shouldAttemptInit) {
            setupGCM();
        }
    }

    private void setupGCM() {
        // Registration is attempted only when Play Services reports SUCCESS.
        if (checkPlayServices()) {
            PCDebug.d("setupGCM, Google Play Services APK was found.");

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regid = getRegistrationId(context);

            // An empty id also means the app version changed since registering. An update
            // therefore forces a fresh registration.
            if (regid.isEmpty()) {
                PCDebug.d("setupGCM, regID: empty, enabling btn(GCM)");
                registerInBackground();
            } else {
                PCDebug.d("setupGCM, regID present");
            }
        } else {
            PCDebug.d("setupGCM, No valid Google Play Services APK found.");
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Both branches return false, so even after the resolution dialog this pass never
            // registers. A later setup call has to retry.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && activity != null) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                PCDebug.d("checkPlayServices, This device is not supported by google play services.");
                return false;
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GCMPREF,
                Context.MODE_PRIVATE);
        // A missing id and the "" default look the same, so both lead to registration.
        String registrationId = prefs.getString(GCM_ID, "");
        if (registrationId.isEmpty()) {
            PCDebug.d("getRegistrationID, Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            PCDebug.d("getRegistrationID, App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @param context application's context.
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // gcm.register blocks on network I/O, so it must run off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(SENDER_ID);
                    msg = "Device registered";
                    // Persist the regID - no need to register again.
                    context.getSharedPreferences(GCMPREF, Context.MODE_PRIVATE).edit().putString(GCM_ID, regid).apply();
                    // The version is stored with the id so that getRegistrationId accepts the id
                    // until the next app update.
                    storeAppVersion();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    ex.printStackTrace();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                PCDebug.d("onPost: " + msg);
            }
        }.execute();
    }

    private void storeAppVersion() {
        final SharedPreferences prefs = context.getSharedPreferences(GCMPREF, Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        PCDebug.d("storeAppVersion, storing app version: " + appVersion);
        prefs.edit().putInt(APP_VERSION, appVersion).apply();
    }

    public String getGmRegId(Context c) {
        // Unlike getRegistrationId, this returns null when absent and ignores the stored app
        // version.
        return c.getSharedPreferences(GCMPREF, Context.MODE_PRIVATE).getString(GCM_ID, null);
    }

    /**
     * Does some quick retrievals quickly.
     */
    public static String getGCMId(Context ctx) {
        // With shouldAttemptInit false, no Play Services check or registration runs; this only
        // reads preferences.
        return new GCMSetup(ctx, false).getGmRegId(ctx);
    }
}
