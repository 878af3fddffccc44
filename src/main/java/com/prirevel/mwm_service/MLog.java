package com.prirevel.mwm_service;

import android.util.Log;

import dk.prirevel.danalock.BuildConfig;

/**
 * Logging for the BLE layer: a thin wrapper over android.util.Log. The app's PCDebug logs through
 * it too.
 */
public class MLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * True in debug builds only; callers print stack traces when it is set.
     */
    public static boolean isDebugging() {
        return BuildConfig.DEBUG;
    }
}
