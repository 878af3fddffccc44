package dk.prirevel.danalock.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.prirevel.mwm_service.MLog;

import dk.prirevel.danalock.BuildConfig;

/**
 * The app's logging, under one tag. Shares MLog's implementation.
 */
public class PCDebug {

    private static final String TAG = "PCDebug";

    public static void d(String msg) {
        MLog.d(TAG, msg);
    }

    public static void i(String msg) {
        MLog.i(TAG, msg);
    }

    public static void w(String msg) {
        MLog.w(TAG, msg);
    }

    public static void e(String msg) {
        MLog.e(TAG, msg);
    }

    public static void wtf(String msg) {
        Log.wtf(TAG, msg);
    }

    /**
     * False in release builds, which turns off HTTP body logging (RestAdapterBuilder).
     */
    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Whether the debug command line (rlCustomCMD) is shown: in a debug build, or when the
     * installed app is debuggable. A release build installed normally has neither.
     */
    public static boolean isDebugger(Context context) {
        return BuildConfig.DEBUG
                || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
