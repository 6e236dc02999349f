package com.tellanor.droid.chat.utils;

import android.util.Log;

public class ChatLogUtils {

    public static boolean LOG_ON = true;

    /**
     * Priority constant for the printLog method; use Log.d.
     */
    public static final int DEBUG = 2;

    /**
     * Priority constant for the printLog method; use Log.d.
     */
    public static final int INFO = 3;

    /**
     * Priority constant for the printLog method; use Log.v.
     */
    public static final int VERBOSE = 1;

    /**
     * Priority constant for the printLog method; use Log.w.
     */
    public static final int WARN = 4;

    /**
     * Priority constant for the printLog method; use Log.e.
     */
    public static final int ERROR = 5;


    /**
     * @param logType define logging type like Log.d()||Log.e() or any other type of log
     * @param TAG     in which message has to log inside specific tag
     * @param message (String) log message
     */
    public static void printLog(int logType, String TAG, String message) {

        if (LOG_ON) {
            switch (logType) {
                case VERBOSE:
                    Log.v(TAG, message);
                    break;

                case DEBUG:
                    Log.d(TAG, message);
                    break;

                case INFO:
                    Log.d(TAG, message);
                    break;

                case WARN:
                    Log.w(TAG, message);
                    break;

                case ERROR:
                    Log.e(TAG, message);
                    break;
                default:
                    break;
            }
        }
    }
}
