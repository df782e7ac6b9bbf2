package com.dralatec.store;

import android.util.Log;

/**
 * Logging helpers shared by the library.
 */
public class StoreUtils {

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
