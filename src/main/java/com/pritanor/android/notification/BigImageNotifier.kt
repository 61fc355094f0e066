/*
 * Builds and posts an expanded image notification, and handles clicks on it. showNotification
 * stores the payload in notifModel, assigns an id and tracks delivery when the id is 0, and
 * downloads media unless the push is scheduled and not snoozed; each download outcome then renders
 * through showImageNotification. showImageNotification loads the bitmap from the local path, picks
 * one of two layouts by device make, fills in the text and the optional close button, and posts
 * the notification. The click broadcast carries the whole payload as a parcel:
 * handleNotificationClick tracks the click, opens the deep link and deletes the local media file,
 * while cleanupMediaFile only deletes the file.
 */
package com.pritanor.android.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.R
import com.pritanor.android.event.DeviceInfoProvider
import com.pritanor.android.event.EventTracker
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import org.json.JSONObject
import java.util.Locale

class BigImageNotifier : NotificationHandler() {

    private val simpleName = BigImageNotifier::class.java.simpleName
    /**
     * Written by showNotification and replaced after a successful download; showImageNotification
     * and createBigImageIntent read the sticky flag and action buttons from it, so
     * showNotification must run before either, or the lateinit access throws.
     */
    lateinit var notifModel: SMTNotificationData
    private fun showImageNotification(
        context: Context,
        notifData: SMTNotificationData,
        notificationOptions: SMTNotificationOptions?
    ) {
        try {
            // Sets the notificationManager field inherited from NotificationHandler, which the
            // notify call at the end uses.
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val mTitle = notifData.mTitle ?: ""
            val mMessage = notifData.mMessage ?: ""
            val mSubTitle = notifData.mSubtitle ?: ""
            var bitmap: Bitmap? = null

            // With an empty path no bitmap is loaded, and the layout falls back to the text-only
            // branch further down.
            if (!notifData.mMediaLocalPath.equals("", true)) {
                bitmap = NotificationUtils.getBitmapFromPath(notifData.mMediaLocalPath!!)
            }
            val deviceInfoProvider = DeviceInfoProvider(context)
            var remoteViews: RemoteViews? = null
            // The make is lowercased with the default locale before the lookup; makes in that list
            // get the fixed-height layout, and all others get the regular one.
            if (NotificationActions().isInDeviceMakeList(deviceInfoProvider.getDeviceMake()!!.lowercase(Locale.getDefault()))) {
                remoteViews = RemoteViews(
                    context.packageName,
                    R.layout.notification_rich_image_layout_fix_height
                )
            } else {
                remoteViews =
                    RemoteViews(context.packageName, R.layout.notification_rich_image_layout)
            }
            val builder = createBuilder(
                context, mTitle, mMessage, mSubTitle,
                createBigImageIntent(context, notifData), notifData
            )
            // The title uses the null-defaulted mTitle, while both message views format the raw
            // mMessage.
            remoteViews.setTextViewText(R.id.img_title, NotificationUtils.formatText(mTitle))
            remoteViews.setTextViewText(
                R.id.img_message,
                NotificationUtils.formatText(notifData.mMessage)
            )
            remoteViews.setTextViewText(
                R.id.img_big_text,
                NotificationUtils.formatText(notifData.mMessage)
            )
            // Only sticky notifications show the close icon; its PendingIntent is built from the
            // current notifModel rather than notifData.
            if (notifData.mStickyEnabled) {
                remoteViews.setViewVisibility(R.id.img_icon_close, View.VISIBLE)
                val intent: PendingIntent = PushNotificationManager.getInstance().buildPendingIntent(
                    context,
                    notifModel,
                    "image_other_region_clicked",
                    8
                )
                remoteViews.setOnClickPendingIntent(R.id.img_icon_close, intent)
            }
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            // Clearing the large icon leaves only the decorated custom views on screen.
            builder.setLargeIcon(null)
            // With a bitmap, the image is shown and the big text is hidden; without one, the image
            // and the short message are hidden, so the message appears once, as big text.
            if (bitmap != null) {
                remoteViews.setViewVisibility(R.id.img_big_text, View.GONE)
                remoteViews.setImageViewBitmap(R.id.img_image, bitmap)
            } else {
                remoteViews.setViewVisibility(R.id.img_image, View.GONE)
                remoteViews.setViewVisibility(R.id.img_message, View.GONE)
            }
            builder.setCustomBigContentView(remoteViews)
            addActionButtons(context, notifModel, builder)
            // Posting with an id that is already showing replaces that notification.
            notificationManager?.notify(notifData.notificationId, builder.build())
        } catch (e: Exception) {
            // Any failure while building is only logged, and nothing is posted.
            SMTLogger.e(simpleName, e.message.toString())
        }
    }

    private fun createBigImageIntent(
        context: Context,
        notificationData: SMTNotificationData
    ): PendingIntent {
        // The current time in milliseconds, truncated to Int, serves as the request code, so calls
        // made at different times get different PendingIntents rather than FLAG_UPDATE_CURRENT
        // overwriting one shared intent's extras.
        val notificationId = (System.currentTimeMillis()).toInt()
        val extras = Bundle()
        extras.putString("type", NotificationType.BIG_IMAGE.type)
        // handleNotificationClick acts only on bundles that carry this key with this value.
        extras.putString("image_other_region_clicked", "image_clicked")
        // The full payload travels in the intent so the click handler can read trid, meta, deep
        // link and media path.
        extras.putParcelable("notificationParcel", notificationData)
        extras.putBoolean("stickyEnabled", notifModel.mStickyEnabled)
        val clickIntent = Intent(context, SMTPNActionReceiver::class.java)
        clickIntent.putExtras(extras)
        return PendingIntent.getBroadcast(
            context, notificationId, clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun showNotification(
        context: Context,
        notifData: SMTNotificationData,
        requestIndex: Int
    ) {
        val notificationOptions =
            NotificationUtils.getNotificationOptions(context)

        notifModel = notifData

        // An id of 0 means none has been assigned yet; only in that case is delivery tracked, so a
        // payload that arrives with an id is not tracked again here.
        if (notifData.notificationId == 0) {
            notifModel.notificationId = NotificationUtils.generateNotificationId()
            trackDelivery(context, notifModel)
        }

        // A scheduled push that is not a snooze skips the download and renders with whatever
        // mMediaLocalPath the payload already holds.
        val isScheduledNotSnoozed =
            notifModel.mIsScheduledPN == 1 && notifModel.mIsSnoozedNotification != 1

        if (!notifModel.mMediaUrl.isNullOrEmpty() && !isScheduledNotSnoozed) {
            val downloader = MediaDownloader()
            downloader.download(context, notifModel, object : MediaDownloader.DownloadCallback {
                override fun onSuccess(notification: SMTNotificationData) {
                    // On success notifModel takes the downloaded copy; on failure notifModel stays
                    // the original while the passed data is rendered.
                    notifModel = notification
                    showImageNotification(context, notifModel, notificationOptions)
                }

                override fun onFailure(notification: SMTNotificationData) {
                    showImageNotification(context, notification, notificationOptions)
                }
            })
        } else {
            showImageNotification(context, notifModel, notificationOptions)
        }
    }

    /*
    This function handles the click actions of the notification
     */
    fun handleNotificationClick(context: Context, bundle: Bundle) {
        // Bundles without the image-clicked marker are ignored entirely.
        if (bundle.containsKey("image_other_region_clicked")
            && "image_clicked" == bundle["image_other_region_clicked"]
        ) {
            val notificationData =
                bundle.getParcelable<SMTNotificationData>("notificationParcel")

            // Missing fields fall back to empty strings, an empty JSON object, an empty map and
            // source 1.
            EventTracker.getInstance(context).trackNotificationClicked(
                notificationData?.mTrid ?: "", notificationData?.mPNMeta ?: JSONObject().toString(), notificationData?.mDeepLinkPath ?: "",
                notificationData?.mSource ?: 1, notificationData?.mSmtAttributePayload ?: hashMapOf(), notificationData?.mIsScheduledPN!!
            )

            // The deep link is opened after the click has been tracked.
            NotificationUtils.handleDeepLink(
                context, notificationData.mDeepLinkPath ?: "",
                notificationData.mCustomPayload
            )

            //If data consumed then delete media file
            if(!notificationData.mMediaLocalPath.isNullOrEmpty())
                // The media file is removed once the click has consumed it, so any later render of
                // this payload finds no file at that path.
                NotificationUtils.deleteMediaFile(notificationData.mMediaLocalPath!!)
        }
    }

    /**
     * Only removes the downloaded media file; no click is tracked and no deep link is opened.
     */
    fun cleanupMediaFile(context: Context?, bundle: Bundle) {
        if(bundle.containsKey("notificationParcel")) {
            var notificationData: SMTNotificationData = bundle.getParcelable<SMTNotificationData>("notificationParcel") as SMTNotificationData
            //If data consumed then delete media file
            if(!notificationData.mMediaLocalPath.isNullOrEmpty())
                NotificationUtils.deleteMediaFile(notificationData.mMediaLocalPath!!)
        }
    }

}
