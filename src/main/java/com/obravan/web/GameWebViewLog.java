/*
 * Logging helper: debug messages are printed only in debug mode, and error messages are always
 * printed.
 */
package com.obravan.web;

import android.util.Log;

public class GameWebViewLog {

    private static final String TAG = "GameWebView";

    public static void d(String msg) {
        if (GameWebViewManager.isDebugMode) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

}
