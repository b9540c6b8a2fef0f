/*
 * Filters logging through one process-wide level held in a static field. Each of v, d, i and w
 * compares that level with its own by enum order and stays silent when the set level is higher,
 * while e always writes. Null messages are written as the text "null".
 */
package com.zalritra.play.global;

import android.util.Log;

/**
 * Level filter over android.util.Log: a message is written only when its level is at or above
 * the level set with changeLogLevel.
 */
public class LogUtil {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static LogLevel level = LogLevel.VERBOSE;

    public static void changeLogLevel(LogLevel logLevel) {
        level = logLevel;
    }

    public static void v(String tag, String msg) {
        // For example, with level WARN, WARN.compareTo(VERBOSE) is positive, so verbose output is
        // dropped.
        if (level.compareTo(LogLevel.VERBOSE) <= 0) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (level.compareTo(LogLevel.DEBUG) <= 0) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (level.compareTo(LogLevel.INFO) <= 0) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (level.compareTo(LogLevel.WARN) <= 0) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
