/*
 * Each method passes its tag and message straight to android.util.Log at the named level, with no
 * filtering or formatting of its own.
 */
package com.pritanor.android.logger

import android.util.Log

/**
 * The library's log, over android.util.Log. A null message is logged as "null".
 */
object SMTLogger {

    fun v(tag: String, msg: String?) {
        Log.v(tag, msg.toString())
    }

    fun d(tag: String, msg: String?) {
        Log.d(tag, msg.toString())
    }

    fun i(tag: String, msg: String?) {
        Log.i(tag, msg.toString())
    }

    fun w(tag: String, msg: String?) {
        Log.w(tag, msg.toString())
    }

    fun e(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }

    /**
     * SDK-internal diagnostics (token and payload details), logged at debug level.
     */
    fun internal(tag: String, msg: String?) {
        // Uses the same level as d, so only the tag or the text tells these lines apart.
        Log.d(tag, msg.toString())
    }
}
