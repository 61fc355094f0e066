/*
 * Downloads the content at a URL over HTTP into a file obtained from FileCache.createFile and
 * returns the path that FileCache.writeToFile reports, or null when the URL is null or any step
 * throws.
 */
package com.pritanor.android.download

import android.content.Context
import com.pritanor.android.logger.SMTLogger
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class FileDownloader(private val context: Context, private val url: String?, private var type: String, private val useCache: Boolean) {

    private val TAG = FileDownloader::class.java.simpleName

    fun download(): String? {

        url ?: return null

        var resultPath: String? = null
        var urlConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outFile: File? = null
        try {
            urlConnection = URL(url).openConnection() as HttpURLConnection
            inputStream = urlConnection.inputStream
            outFile = FileCache.createFile(context, url, type, useCache)
            resultPath = inputStream?.let { FileCache.writeToFile(it, outFile) }
        } catch (e: Exception) {
            // Any exception from opening, reading or writing is only logged, so the caller gets
            // resultPath still null instead of an error.
            SMTLogger.e(TAG, e.message.toString())
        } finally {
            // Disconnect and close each have their own try, so a failure in one still lets the
            // other run.
            try {
                urlConnection?.disconnect()
            } catch (e: Exception) {
                SMTLogger.e(TAG, e.message.toString())
            }

            try {
                inputStream?.close()
            } catch (e: Exception) {
                SMTLogger.e(TAG, e.message.toString())
            }
        }

        return resultPath
    }
}
