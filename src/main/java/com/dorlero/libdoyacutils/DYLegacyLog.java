/*
 * Thin wrappers over android.util.Log that prefix each message with the calling code's stack frame
 * in brackets.
 */
package com.dorlero.libdoyacutils;

import android.util.Log;

@Deprecated
public class DYLegacyLog {

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, buildLogString(msg), tr);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, buildLogString(msg), null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, buildLogString(msg), tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, buildLogString(msg), null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, buildLogString(msg), tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, buildLogString(msg), null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, buildLogString(msg), tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, buildLogString(msg), null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, buildLogString(msg), tr);
    }

    /**
     * The throwable's message becomes the text: an exception with message closed logs as the
     * bracketed caller frame followed by closed.
     */
    public static void e(String tag, Throwable tr) {
        Log.e(tag, buildLogString(tr.getMessage()), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, buildLogString(msg), null);
    }

    private static String buildLogString(String message) {
        // Index 4 skips the frames of the stack walk itself, this helper and the public wrapper,
        // so the prefix names the caller's class, method, file and line. Each wrapper calls
        // buildLogString directly; one more call layer would shift the frame by one.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        return "[" + caller.toString() + "] " + message;
    }

}
