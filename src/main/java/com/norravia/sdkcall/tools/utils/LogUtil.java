/*
 * Writes error and debug lines to the Android log under one fixed tag, so every SDK line can be
 * filtered together.
 */
package com.norravia.sdkcall.tools.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "NorraVia";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
