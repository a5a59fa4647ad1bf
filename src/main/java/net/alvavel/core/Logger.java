/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package net.alvavel.core;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Assistant";

    public static void logDebug(final String message) {
        Log.d(TAG, message);
    }
}
