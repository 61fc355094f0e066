/*
 * Hashes a string with MD5 and returns the digest as hex.
 */
package com.pritanor.android.utility.hash

import java.security.MessageDigest

internal object HashUtil {

    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
     */
    fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        // The mask keeps a negative byte positive before it is formatted, so -1 becomes 255 and
        // then "ff".
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
