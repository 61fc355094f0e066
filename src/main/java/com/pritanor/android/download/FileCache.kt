/*
 * Creates, fills and clears the local files that hold downloaded media, using the cache folder for
 * inbox media and the files folder for notification media. A caller first gets an empty file from
 * createFile, then streams the download into it with writeToFile.
 */
package com.pritanor.android.download

import android.content.Context
import android.webkit.MimeTypeMap
import com.pritanor.android.logger.SMTLogger
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference

/**
 * Files for downloaded media. Inbox media lives in its own folder under the cache dir, so that
 * [clear] can drop it when the inbox is refilled; notification media lives under the files dir and
 * is deleted by the notification that used it.
 */
internal object FileCache {

    private val TAG = FileCache::class.java.simpleName
    private const val INBOX_DIR = "inbox_media"
    private const val MEDIA_DIR = "notification_media"

    /**
     * Creates a new, empty file with a unique name for one download of [url]. The name starts with
     * [type] and keeps the url's file extension, if it has one.
     */
    fun createFile(context: Context, url: String, type: String, useCache: Boolean): File {
        val dir = if (useCache) File(context.cacheDir, INBOX_DIR) else File(context.filesDir, MEDIA_DIR)
        dir.mkdirs()
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        // getFileExtensionFromUrl gives an empty string when the url has no extension, and a null
        // suffix makes createTempFile use .tmp. For example, type "image" and a url ending
        // photo.jpg give image_<random>.jpg.
        val suffix = if (extension.isNullOrEmpty()) null else ".$extension"
        return File.createTempFile("${type.ifEmpty { "media" }}_", suffix, dir)
    }

    /**
     * Copies [input] into [file]. Returns the file's absolute path, or null after deleting the
     * partly written file.
     */
    fun writeToFile(input: InputStream, file: File): String? {
        return try {
            // use closes the output stream even on failure. The input is read to its end but left
            // open for the caller.
            FileOutputStream(file).use { input.copyTo(it) }
            file.absolutePath
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
            file.delete()
            null
        }
    }

    /**
     * Deletes every inbox media file.
     */
    fun clear(contextRef: WeakReference<Context>) {
        val context = contextRef.get() ?: return
        File(context.cacheDir, INBOX_DIR).listFiles()?.forEach { it.delete() }
    }
}
