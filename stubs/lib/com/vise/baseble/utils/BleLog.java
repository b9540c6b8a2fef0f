// Small replacement for the outside BLE library (com.vise.baseble), written from the app's calls.
package com.vise.baseble.utils;

import android.util.Log;

/**
 * Logcat output under the tag "BleLog".
 */
public final class BleLog {

    private static final String TAG = "BleLog";

    private BleLog() {
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
