/*
 * Loads a whole downloaded media file into memory and treats a missing, unreadable or zero-length
 * file alike as no media.
 */
package com.pritanor.android.download

import com.pritanor.android.logger.SMTLogger
import java.io.File

/**
 * Reads downloaded media back from local storage.
 */
internal object LocalMediaLoader {

    private val TAG = LocalMediaLoader::class.java.simpleName

    /**
     * Returns the bytes of the file at [path], or null when the path is null or empty, or the file
     * is empty or unreadable.
     */
    fun load(path: String?): ByteArray? {
        if (path.isNullOrEmpty()) return null
        return try {
            // readBytes holds the entire file in memory at once, and takeIf turns a zero-byte file
            // into null.
            File(path).readBytes().takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
            null
        }
    }
}
