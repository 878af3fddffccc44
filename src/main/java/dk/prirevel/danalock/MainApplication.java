/*
 * Sets up process-wide services at app start: the crash reporting library, a static application
 * Context for code that has none, reloading of stored geofences, and an uncaught exception
 * handler. On a crash that handler gathers the stored user credentials, device and app details and
 * the stack trace, posts them as a form through the Retrofit interface AppCrashReporting, waits up
 * to 10 seconds for an answer, then hands the original exception to the handler that was in place
 * before it.
 */
package dk.prirevel.danalock;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import dk.prirevel.danalock.gcmmessages.GCMSetup;
import dk.prirevel.danalock.geofence.GeofenceManager;
import dk.prirevel.danalock.keys.JsonConverter;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.UserManager;
import dk.prirevel.danalock.utils.PCDebug;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class MainApplication extends Application {

	/**
	 * Set in onCreate; getAppContext returns null until that has run.
	 */
	private static Context context;
    /**
     * Stays "unknown" until a crash, when the handler reads the package version name into it; a
     * failed lookup keeps the previous value.
     */
    private static String appVersion = "unknown";

	public static Context getAppContext() {
		return MainApplication.context;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        MainApplication.context = getApplicationContext();

        // Geofences are reloaded only when some are stored, so users without them cost no work at
        // startup.
        if (GeofenceManager.getInstance().hasGeofences(this.getApplicationContext()))
            GeofenceManager.getInstance().reloadGeofences(this.getApplicationContext());

        // The handler already in place, including any set up by the crash library above, is saved
        // before being replaced so each crash still reaches it.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(getUnCaughtExceptionHandler(MainApplication.this));
    }

    public interface AppCrashReporting {

        @FormUrlEncoded
        @POST("/index.php")
        public void clientlogAdd(
                @Field("cmd") String cmd,
                @Field("User-Agent") String useragent,
                @Field("idu") String hash,
                @Field("idp") String password,
                @Field("and_pn_reg") String gcmId,
                @Field("idi") String installationid,
                @Field("app-version") String appVersion,
                @Field("phone-model") String phoneModel,
                @Field("client-os-version") String clientOsVersion,
                @Field("exception-type") String exceptionType,

                @Field("exception-class-line") String exceptionClassLine,
                @Field("body") String errorStackTrace,
                @Field("custom-error") String free_text_or_additional_error_data,
                Callback<JsonConverter.SimpleServerResult> callback
        );

    }

    private static Thread.UncaughtExceptionHandler defaultUEH;

    public static Thread.UncaughtExceptionHandler getUnCaughtExceptionHandler(final Context c) {
        return new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, final Throwable ex) {
                // Either callback, success or failure, counts it down, so the wait in finally ends
                // as soon as the server answers.
                final CountDownLatch sent = new CountDownLatch(1);
                try {
                    PackageManager manager = c.getPackageManager();
                    // Flags 0 ask for the basic package info only, which already holds
                    // versionName.
                    PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
                    MainApplication.appVersion = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    String stackTrace = Log.getStackTraceString(ex);
                    int SDKVersion = Build.VERSION.SDK_INT;
                    String model = Build.BRAND + " " + Build.MODEL;

                    String idu = UserManager.getInstance().getUsername(c);
                    String idp = UserManager.getInstance().getPassword(c);
                    String gcmId = GCMSetup.getGCMId(c);
                    String deviceId = UserManager.getInstance().getDeviceId(c);

                    // A wrapped exception is reported by its cause: a RuntimeException wrapping a
                    // NullPointerException sends type NullPointerException and the line of the
                    // cause's top frame.
                    if(ex.getCause()!=null) {
                        String exMessage = ex.getCause().getMessage() ;
                        int lineNumber = ex.getCause().getStackTrace()[0].getLineNumber();
                        String type = ex.getCause().getClass().getSimpleName();
                        PCDebug.d("stack:" + stackTrace);
                        PCDebug.d("CrashTest info:," + " model: " + model + " phoneSDK: " + SDKVersion + " app version:" + appVersion + " type:" + type);
                        PCDebug.d("CrashTest msg: " + exMessage);
                        PCDebug.d("CrashTest line number: " + lineNumber);
                        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, null), c);
                        AppCrashReporting service = restAdapter.create(AppCrashReporting.class);
                        // The line field gets a "line: " prefix here, while the other branch sends
                        // the bare number.
                        service.clientlogAdd("clientlog.add", "Android-Ivory",
                                idu, idp,
                                gcmId, deviceId,
                                appVersion, model,
                                "" + SDKVersion, type,
                                "line: " + lineNumber, stackTrace,
                                null, new Callback<JsonConverter.SimpleServerResult>() {
                                    @Override
                                    public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                                        PCDebug.d("hello success");
                                        sent.countDown();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        PCDebug.d("hello success");
                                        sent.countDown();
                                    }
                                });
                    }else{
                        // Without a cause the thrown exception's own class and top frame are
                        // reported, plus a custom-error field carrying the crash time.
                        String type = ex.getClass().getSimpleName();

                        PCDebug.d("model: "+model+" phoneSDK: "+SDKVersion+" app version:"+appVersion+" type:"+type+"-");

                        PCDebug.e("MethodName:-"+ex.getStackTrace()[0].getMethodName()+"-");
                        PCDebug.e("FileName:-"+ex.getStackTrace()[0].getFileName()+"-");
                        PCDebug.e("lineNumber:-"+ex.getStackTrace()[0].getLineNumber()+"-");
                        PCDebug.d("stackTrace:-"+stackTrace+"-");

                        RestAdapter restAdapter = new RestAdapterBuilder().getDefaultAdapter(JsonConverter.getConverter(JsonConverter.SimpleServerResult.class, null), c);
                        AppCrashReporting service = restAdapter.create(AppCrashReporting.class);

                        // Whole seconds by integer division, for example 1234567 ms gives 1234.
                        String free_text_or_additional_error_data = "time: " + System.currentTimeMillis() / 1000;
                        service.clientlogAdd("clientlog.add", "Android-Ivory",
                                idu, idp,
                                gcmId, deviceId,
                                appVersion, model,
                                "" + SDKVersion, type,
                                "" + ex.getStackTrace()[0].getLineNumber(), stackTrace,
                                free_text_or_additional_error_data, new Callback<JsonConverter.SimpleServerResult>() {
                                    @Override
                                    public void success(JsonConverter.SimpleServerResult simpleServerResult, Response response) {
                                        sent.countDown();
                                    }
                                    @Override
                                    public void failure(RetrofitError error) {
                                        sent.countDown();
                                    }
                                });
                    }
                    PCDebug.d("hey we got this far... 2");
                } catch (Exception e) {
                    PCDebug.d("hey we got this far... 2b oh noos");
                    if(defaultUEH==null)
                        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
                    defaultUEH.uncaughtException(thread,e);
                }
                finally{
                    PCDebug.d("hey we got this far... 3 finally");
                    // proceed to android system handler, which ends the process, once the report is
                    // answered or 10 s on: the answer comes on the main thread, so never when that
                    // thread crashed, but the report goes out on its own thread meanwhile
                    try {
                        // An interrupt ends the wait early; the handover below still runs.
                        sent.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    // Falls back to the current default when no earlier handler was saved.
                    if(defaultUEH==null)
                        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
                    defaultUEH.uncaughtException(thread,ex);
                }
            }
        };
    }
}
