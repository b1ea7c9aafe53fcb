/*
 * Forwards messages to android.util.Log at each level and prefixes every one with a frame from the
 * current thread's stack trace. Each level has a plain overload and one that also passes a
 * throwable.
 */
package com.dorlero.libdoyacutils

import android.util.Log

class DYLog {
    companion object {
        fun v(tag: String, message: String) {
            Log.v(tag, buildLogString(message))
        }

        /**
         * Two-argument calls resolve to the overload above, since Kotlin prefers the candidate
         * that needs no default values.
         */
        fun v(tag: String, message: String, e: Throwable? = null) {
            Log.v(tag, buildLogString(message), e)
        }

        fun d(tag: String, message: String) {
            Log.d(tag, buildLogString(message))
        }

        fun d(tag: String, message: String, e: Throwable? = null) {
            Log.d(tag, buildLogString(message), e)
        }

        fun i(tag: String, message: String) {
            Log.i(tag, buildLogString(message))
        }

        fun i(tag: String, message: String, e: Throwable? = null) {
            Log.i(tag, buildLogString(message), e)
        }

        fun w(tag: String, message: String) {
            Log.w(tag, buildLogString(message))
        }

        fun w(tag: String, message: String, e: Throwable? = null) {
            Log.w(tag, buildLogString(message), e)
        }

        /**
         * A null throwable, or one without a message, logs only the prefix.
         */
        fun e(tag: String, e: Throwable? = null) {
            Log.e(tag, buildLogString(e?.message ?: ""), e)
        }

        fun e(tag: String, message: String?) {
            Log.e(tag, buildLogString(message))
        }

        fun e(tag: String, message: String?, e: Throwable? = null) {
            Log.e(tag, buildLogString(message), e)
        }

        // Prefixes the message with a frame from the current stack trace
        private fun buildLogString(message: String?): String {
            // The fixed index counts frames above this call, so adding a wrapper between a public
            // method and this one changes which frame is printed.
            val caller = Thread.currentThread().stackTrace[4]

            // A null message appears as the text null.
            return "[$caller] $message"
        }
    }
}
