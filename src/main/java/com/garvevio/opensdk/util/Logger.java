package com.garvevio.opensdk.util;

import android.util.Log;

import com.garvevio.opensdk.BuildConfig;

/**
 * The SDK's log. Messages are written while enabled (a debug build, or a zlogfile, see
 * UrlConfig.selectUrl); errors always.
 */
public class Logger {
    private static final String TAG = "GarveVio";
    /**
     * Public and not final, so it can be switched on at run time; it starts from the build's DEBUG
     * flag.
     */
    public static boolean enabled = BuildConfig.DEBUG;

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (enabled) {
            // String.valueOf writes a null message as the text "null".
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void error(String message) {
        error(TAG, message);
    }

    public static void error(String tag, String message) {
        // Errors ignore the enabled switch.
        Log.e(tag, String.valueOf(message));
    }
}
