package com.tellanor.droid.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Messages are logged while LOG_ON is true; a call whose
 * forceLog flag is true is logged even when LOG_ON is false.
 */
public class AppLogger {

    public static boolean LOG_ON = true;

    /**
     * msg may be any object (e.g. a map of form fields); its String.valueOf is logged.
     */
    public static void debug(String tag, boolean forceLog, Object msg) {
        if (LOG_ON || forceLog) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, boolean forceLog, String msg) {
        if (LOG_ON || forceLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, boolean forceLog, String msg) {
        if (LOG_ON || forceLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
