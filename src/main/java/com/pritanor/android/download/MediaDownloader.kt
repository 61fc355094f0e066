/*
 * Decides from a notification's type whether it has media, then downloads each image or media file
 * on a shared cached thread pool. It records each local path and status on the notification and,
 * for inbox notifications, updates the parser paths and the inbox row before reporting. Every path
 * ends in deliver, which posts to the main looper, so the callback always runs on the main thread
 * and only after download has returned.
 */
package com.pritanor.android.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritanor.android.database.DbManager
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationParser
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.models.SMTNotificationData
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Downloads a notification's media on a background thread and fills the local paths and download
 * statuses of the same notification object, which is then handed back on the main thread through
 * exactly one callback. A failed download leaves an empty path, never null.
 */
internal class MediaDownloader {

    interface DownloadCallback {
        fun onSuccess(notification: SMTNotificationData)
        fun onFailure(notification: SMTNotificationData)
    }

    private val tag = MediaDownloader::class.java.simpleName

    fun download(context: Context, notification: SMTNotificationData, callback: DownloadCallback) {
        val type = notification.mNotificationType
        // Types are compared as the string codes of NotificationType. Any other type, null
        // included, counts as having no media and reports success.
        val isCarousel = type == NotificationType.CAROUSEL_PORTRAIT.type || type == NotificationType.CAROUSEL_LANDSCAPE.type
        val hasMedia = type == NotificationType.BIG_IMAGE.type || type == NotificationType.GIF.type
                || type == NotificationType.AUDIO.type
        if (!isCarousel && !hasMedia) {
            // Nothing to download for this type.
            deliver(callback, notification, true)
            return
        }
        val appContext = context.applicationContext ?: context
        try {
            // execute can throw, for example RejectedExecutionException, and the outer catch turns
            // that into a failure callback.
            executor.execute {
                var success = false
                try {
                    // success is set before the inbox update, so if that update throws after a
                    // good download, the callback is still onSuccess.
                    success = if (isCarousel) downloadCarousel(appContext, notification) else downloadMedia(appContext, notification)
                    if (notification.mIsForInbox) {
                        NotificationParser().updateLocalMediaPaths(notification)
                        DbManager.getInstance(WeakReference(appContext)).updateInboxPayload(notification)
                    }
                } catch (e: Exception) {
                    SMTLogger.e(tag, e.message.toString())
                }
                deliver(callback, notification, success)
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            deliver(callback, notification, false)
        }
    }

    private fun downloadMedia(context: Context, notification: SMTNotificationData): Boolean {
        val path = fetch(context, notification.mMediaUrl, notification)
        notification.mMediaLocalPath = path ?: ""
        notification.mDownloadStatus = path != null
        return path != null
    }

    /**
     * Downloads the image of every item that has one; succeeds when none of them failed.
     */
    private fun downloadCarousel(context: Context, notification: SMTNotificationData): Boolean {
        var success = true
        // A null or empty list, or items without an image url, leave success true. Skipped items
        // keep whatever path and status they already had.
        notification.mCarouselList?.forEach { item ->
            if (item.imgUrl.isNotEmpty()) {
                val path = fetch(context, item.imgUrl, notification)
                item.mMediaLocalPath = path ?: ""
                item.mDownloadStatus = path != null
                if (path == null) success = false
            }
        }
        return success
    }

    /**
     * A null path from FileDownloader counts as a failed download.
     */
    private fun fetch(context: Context, url: String?, notification: SMTNotificationData): String? =
        FileDownloader(context, url, notification.mNotificationType ?: "", notification.mIsForInbox).download()

    private fun deliver(callback: DownloadCallback, notification: SMTNotificationData, success: Boolean) {
        mainHandler.post {
            if (success) callback.onSuccess(notification) else callback.onFailure(notification)
        }
    }

    companion object {
        /**
         * Shared by all instances. A cached pool starts a new thread when none is idle, so
         * concurrent downloads run in parallel.
         */
        private val executor: ExecutorService = Executors.newCachedThreadPool()
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
