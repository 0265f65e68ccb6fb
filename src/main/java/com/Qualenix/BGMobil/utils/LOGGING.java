/*
 * Writes tagged messages to Android's Log at debug, info, warning and error levels, all under one
 * TAG with the caller's sub-tag in brackets, such as "[WebRoute] Add Static route : ...". Every
 * method checks AppConfig.IsDebug first, so nothing is written while it returns false.
 */
package com.Qualenix.BGMobil.utils;

import android.util.Log;

public class LOGGING {

    public final static String TAG = "BG-NATIVE";

    public static void LogMessage(String sub, String message) {
        if (AppConfig.IsDebug()) {
            Log.d(TAG, "[" + sub + "] " + message);
        }
    }

    public static void LogImportant(String sub, String message) {
        if (AppConfig.IsDebug()) {
            Log.i(TAG, "[" + sub + "] " + message);
        }
    }

    public static void LogWarning(String sub, String message) {
        if (AppConfig.IsDebug()) {
            Log.w(TAG, "[" + sub + "] " + message);
        }
    }

    public static void LogError(String sub, String message) {
        if (AppConfig.IsDebug()) {
            Log.e(TAG, "[" + sub + "] " + message);
        }
    }
}
