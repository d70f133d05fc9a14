/*
 * Wraps android.util.Log: i and e take the caller's tag, and the rest use EUExEMM.TAG. oe logs the
 * exception with its stack trace, and logDebug writes only when its flag is true.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.util.Log;

import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;

public class LogUtils {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void o(String msg) {
        Log.i(EUExEMM.TAG, msg);
    }

    public static void oe(String where, Exception e) {
        Log.e(EUExEMM.TAG, where, e);
    }

    public static void logDebug(boolean debug, String msg) {
        if (debug) {
            Log.d(EUExEMM.TAG, msg);
        }
    }
}
