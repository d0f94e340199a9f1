/*
 * Debug and error logging, gated on Config.LOGGING at every call. String.valueOf turns a null
 * message into the text "null".
 */
package com.dorrelix.common.utils;

import android.util.Log;

import com.dorrelix.common.constant.Config;

public class LogUtil {
    public static void debugLog(String tag, String msg) {
        if (Config.LOGGING) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void errorLog(String tag, String msg) {
        if (Config.LOGGING) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
