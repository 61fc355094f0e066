/*
 * Normalises Xiaomi push tokens by trimming whitespace before they are reported.
 */
package com.pritanor.android.utility.xiaomi

/**
 * Xiaomi push helpers.
 */
object XiaomiManager {

    /**
     * Gives the token in the form sent in token events: without surrounding whitespace.
     */
    fun transformToken(token: String): String {
        return token.trim()
    }
}
