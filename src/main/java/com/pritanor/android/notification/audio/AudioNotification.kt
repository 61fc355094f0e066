/*
 * Shows an audio push notification with a custom expanded layout whose play/pause and close
 * buttons, and body, send broadcasts to SMTPNActionReceiver, which are routed back into
 * handleAction. show() fetches the media first where needed, then posts the notification marked as
 * not playing. Play and pause requests go to SMTMusicService, while close, delete and body clicks
 * stop that service, delete the local media file and may cancel the notification and report an
 * event. One shared instance from getInstance() holds the builder, which createNotification() must
 * assign before buildNotification() reads it.
 */
package com.pritanor.android.notification.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.R
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.event.EventNames
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationHandler
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.SimpleNotificationSender
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils

class AudioNotification private constructor() : NotificationHandler() {

    private val logTag: String = AudioNotification::class.java.simpleName

    /**
     * Assigned on each createNotification() call and read by buildNotification(); because the
     * class is a singleton, every notification built shares this one field.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    fun show(context: Context, notifModel: SMTNotificationData, source: Int) {
        // An id of 0 counts as unassigned, so a fresh id is generated and a notification is built
        // without being posted.
        if (notifModel.notificationId == 0) {
            notifModel.notificationId = NotificationUtils.generateNotificationId()
            createNotification(context, notifModel)
        }
        // The media is downloaded when the local path is present but empty, when the notification
        // is not a scheduled one (mIsScheduledPN other than 1) or when it is snoozed (1). For
        // example, a scheduled, non-snoozed notification with a non-empty path skips the download
        // and is posted at once.
        if (((notifModel.mMediaLocalPath != null && notifModel.mMediaLocalPath!!.isEmpty())) || notifModel.mIsScheduledPN != 1 || notifModel.mIsSnoozedNotification == 1) {
            MediaDownloader().download(context, notifModel, object : MediaDownloader.DownloadCallback {
                override fun onSuccess(notification: SMTNotificationData) {
                    dismissAudio(context, notifModel)
                }

                // On a failed download the model is marked as having no music and its path is
                // emptied, and the callback's data is shown as a simple notification instead.
                override fun onFailure(data: SMTNotificationData) {
                    notifModel.run {
                        isPlaying = false
                        action = "ACTION_NO_MUSIC"
                        mMediaLocalPath = ""
                    }

                    data.also { notification ->
                        notification.mNotificationType = NotificationType.SIMPLE.type
                        SimpleNotificationSender().showSimpleNotification(context, notification)
                    }

                }
            })
        } else
            dismissAudio(context, notifModel)
    }

    /**
     * The action string is written into data before it is parcelled, so the receiver gets it in
     * both the bundle key and the parcel. FLAG_UPDATE_CURRENT replaces the extras of a matching
     * pending intent, but the newly generated request code keeps each one separate.
     */
    private fun createOtherRegionIntent(context: Context, data: SMTNotificationData): PendingIntent {
        val sentRequestCode = NotificationUtils.generateNotificationId()
        data.action = "audio_other_region_clicked"
        val actionIntent = Intent(context, SMTPNActionReceiver::class.java).apply {
            putExtras(Bundle().apply {
                putString("type", NotificationType.AUDIO.type)
                putString("audio_clicked_key", "audio_other_region_clicked")
                putParcelable("notificationParcel", data)
                putBoolean("stickyEnabled", data.mStickyEnabled)
            })
        }
        return PendingIntent.getBroadcast(context, sentRequestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun cancelNotification(context: Context, data: SMTNotificationData) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(data.notificationId)
    }

    private fun deleteMediaFile(data: SMTNotificationData) {
        data.mMediaLocalPath?.let { mediaLocalPath ->
            NotificationUtils.deleteMediaFile(mediaLocalPath)
        }
    }

    /**
     * Posts, rather than only builds, the notification in its initial, not-playing state, so the
     * play icon is shown.
     */
    private fun dismissAudio(context: Context, data: SMTNotificationData) {
        data.also {
            it.isPlaying = false
            it.action = "ACTION_INIT"
        }
        createNotification(context, data, true);
    }

    private fun startPlayPauseService(context: Context, data: SMTNotificationData) {
        try {
            val intent = Intent(context, SMTMusicService::class.java).apply {
                action = "ACTION_PLAY_PAUSE"
                data.action = "ACTION_PLAY_PAUSE"
            }
            val bundle = Bundle().apply {
                putParcelable("notificationParcel", data)
            }
            intent.putExtras(bundle)
            // From Android O onward, a service started while the app is in the background must be
            // started as a foreground service. Any failure here is printed and otherwise ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both branches read the builder filled by createNotification(). On N and later, the large
     * icon is hidden inside the custom layout and cleared on the builder, and the decorated style
     * draws the system header around the view. Older versions attach the view by setting
     * bigContentView after build().
     */
    private fun buildNotification(bigContentView: RemoteViews): Notification {
        val notification: Notification

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bigContentView.setViewVisibility(R.id.audio_large_icon, View.GONE)
            notificationBuilder.setCustomBigContentView(bigContentView)
            notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            notificationBuilder.setLargeIcon(null)

            notification = notificationBuilder.build()
        } else {
            notification = notificationBuilder.build()
            notification.bigContentView = bigContentView
        }
        return notification
    }

    private fun createRemoteViews(context: Context, data: SMTNotificationData): RemoteViews {
        val options = NotificationUtils.getNotificationOptions(context)

        val bigContentView = RemoteViews(context.packageName, R.layout.notification_audio_layout)

        if (data.isPlaying) {
            bigContentView.setImageViewResource(R.id.audio_icon_play, R.drawable.ic_audio_pause)
        } else {
            bigContentView.setImageViewResource(R.id.audio_icon_play, R.drawable.ic_audio_play)
        }
        bigContentView.setImageViewResource(R.id.audio_icon_close, R.drawable.ic_audio_close)
        bigContentView.setImageViewResource(R.id.audio_large_icon, options.largeIconId);
        // Only a non-null, empty path hides the play button, as after a failed download, while a
        // null path keeps it. The close button is also hidden unless the notification is sticky.
        if (data.mMediaLocalPath != null && data.mMediaLocalPath!!.isEmpty()) {
            bigContentView.setViewVisibility(R.id.audio_icon_play, View.GONE)
            if (!data.mStickyEnabled) {
                bigContentView.setViewVisibility(R.id.audio_icon_close, View.GONE)
            }
        }
        bigContentView.setTextViewText(R.id.audio_title, NotificationUtils.formatText(data.mTitle))
        bigContentView.setTextViewText(R.id.audio_message, NotificationUtils.formatText(data.mMessage))

        setClickIntents(bigContentView, context, data)

        return bigContentView
    }

    /**
     * The title, message and subtitle fall back to empty strings when null. The notification is
     * posted under audioParcel.notificationId only when shouldNotify is true, and it is returned
     * in both cases.
     */
    fun createNotification(context: Context, audioParcel: SMTNotificationData, shouldNotify: Boolean = false): Notification {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val title = audioParcel.mTitle ?: ""
        val message = audioParcel.mMessage ?: ""
        val subtitle = audioParcel.mSubtitle ?: ""

        val bigContentView = createRemoteViews(context, audioParcel)
        notificationBuilder = createBuilder(context, title, message, subtitle, createOtherRegionIntent(context, audioParcel), audioParcel)

        addActionButtons(context, audioParcel, notificationBuilder)

        val notification = buildNotification(bigContentView)

        if (shouldNotify) {
            notificationManager?.notify(audioParcel.notificationId, notification)
        }

        return notification
    }

    /**
     * The notification is cancelled and then posted again under the same id, rebuilt from the
     * current state of the parcel.
     */
    fun clearNotification(context: Context, audioParcel: SMTNotificationData) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager?.cancel(audioParcel.notificationId)
        createNotification(context, audioParcel,true)
    }

    /**
     * Each call generates a new request code, so the play, pause and close intents never overwrite
     * each other's extras. FLAG_ONE_SHOT lets each one be sent only once, and a rebuilt
     * notification gets fresh ones. The close action carries no stickyEnabled flag.
     */
    private fun createActionIntent(context: Context, action: String, data: SMTNotificationData): PendingIntent {
        val sentRequestCode = NotificationUtils.generateNotificationId()
        val actionIntent = Intent(context, SMTPNActionReceiver::class.java).apply {
            putExtras(Bundle().apply {
                putString("type", NotificationType.AUDIO.type)
                putString("audio_clicked_key", action)
                putParcelable("notificationParcel", data)
                if (action != "ACTION_CLOSE")
                    putBoolean("stickyEnabled", data.mStickyEnabled)
            })
        }
        return PendingIntent.getBroadcast(context, sentRequestCode, actionIntent, PendingIntent.FLAG_ONE_SHOT)
    }

    // add click events to play and close button
    private fun setClickIntents(bigContentView: RemoteViews, context: Context, data: SMTNotificationData) {
        // The play slot sends the opposite of the current state: a playing notification gets a
        // pause intent, and a paused one gets a play intent.
        if (data.isPlaying) {
            val playPendingIntent = createActionIntent(context, "ACTION_PAUSE", data)
            bigContentView.setOnClickPendingIntent(R.id.audio_icon_play, playPendingIntent)
        } else {
            val playPendingIntent = createActionIntent(context, "ACTION_PLAY", data)
            bigContentView.setOnClickPendingIntent(R.id.audio_icon_play, playPendingIntent)
        }

        val closePendingIntent = createActionIntent(context, "ACTION_CLOSE", data)
        bigContentView.setOnClickPendingIntent(R.id.audio_icon_close, closePendingIntent)
    }

    /**
     * Body click: the deep link is opened first. A non-sticky notification then stops playback,
     * deletes the media file and is cancelled. A sticky one is marked not playing and sent a
     * play/pause request. The click event is reported in both cases.
     */
    private fun sendPendingIntent(context: Context, data: SMTNotificationData) {
        data?.let { data ->
            try {
                NotificationUtils.handleDeepLink(context, data.mDeepLinkPath ?: "", data.mCustomPayload)
                if (!data.mStickyEnabled) {
                    stopMusicService(context, data)
                    deleteMediaFile(data)
                    cancelNotification(context, data)
                } else {
                    data.also {
                        it.isPlaying = false
                    }
                    startPlayPauseService(context, data)
                }
                reportEvent(context, EventNames.NOTIFICATION_CLICKED, data.mDeepLinkPath, data)
            } catch (ex: Exception) {
                // Any exception ends the sequence where it occurs. If opening the deep link
                // throws, for example, the notification is neither cancelled nor reported as
                // clicked.
                SMTLogger.e(logTag, "Unable to send notification's pendingIntent")
            }
        }
    }

    /**
     * A parcel that is missing, or is not SMTNotificationData, makes this do nothing. A missing
     * click key is treated as a pause, and an unrecognised key does nothing.
     */
    fun handleAction(context: Context, extras: Bundle) {
        val data = when {
            extras.containsKey("notificationParcel") -> extras.get("notificationParcel") as? SMTNotificationData
            else -> null
        }
        data?.let { data ->
            val actionClicked = when {
                extras.containsKey("audio_clicked_key") -> extras.get("audio_clicked_key")
                else -> "ACTION_PAUSE"
            }
            when (actionClicked) {
                "ACTION_PLAY" -> {
                    // Play and pause set isPlaying before the parcel is sent, so the service gets
                    // the requested state, not the state that was shown.
                    data.isPlaying = true
                    startPlayPauseService(context, data)
                }
                "ACTION_PAUSE" -> {
                    data.isPlaying = false
                    startPlayPauseService(context, data)
                }
                "ACTION_CLOSE" -> {
                    data.isPlaying = false
                    removeAudio(extras, context)
                }
                "audio_other_region_clicked" -> {
                    sendPendingIntent(context, data)
                }
            }
        }
    }

    /**
     * A delete only stops playback and removes the media file. With shouldReport false, there is
     * no cancel and no dismissed event.
     */
    fun handleDelete(context: Context?, extras: Bundle) {
        if (context != null && extras.containsKey("notificationParcel")) {
            removeAudio(extras, context, false)
        }
    }

    private fun stopMusicService(context: Context, data: SMTNotificationData?) {
        data?.apply {
            val stopIntent = Intent(context, SMTMusicService::class.java)
            action = "ACTION_STOP"
            val bundle = Bundle().apply {
                putParcelable("notificationParcel", data)
            }
            stopIntent.putExtras(bundle)
            context.startService(stopIntent)
        }
    }

    /**
     * Only dismissed and clicked events are tracked, and any other event type is ignored. A null
     * deep link is sent as an empty string, and a null attribute payload as an empty map.
     */
    private fun reportEvent(context: Context, eventType: Int, deepLink: String?, data: SMTNotificationData) {
        if (eventType == EventNames.NOTIFICATION_DISMISSED) {
            EventTracker.getInstance(context).trackNotificationDismissed(data.mTrid, data.mPNMeta, data.mSource, data.mIsScheduledPN)
        } else if (eventType == EventNames.NOTIFICATION_CLICKED) {
            EventTracker.getInstance(context).trackNotificationClicked(data.mTrid, data.mPNMeta, deepLink ?: "", data.mSource, data.mSmtAttributePayload ?: HashMap(), data.mIsScheduledPN)
        }
    }

    /**
     * The parcel is read from extras again, not passed in, so a bundle without it makes this do
     * nothing. The cancel and the dismissed event happen only when shouldReport is true, which is
     * the default from the close button.
     */
    fun removeAudio(extras: Bundle, context: Context, shouldReport: Boolean = true) {
        val data = extras.getParcelable<SMTNotificationData>("notificationParcel")
        data?.let {
            stopMusicService(context, data)
            deleteMediaFile(data)
            if (shouldReport) {
                cancelNotification(context, data)
                reportEvent(context, EventNames.NOTIFICATION_DISMISSED, null, data)
            }
        }
    }

    companion object {

        /**
         * Volatile, so that a thread that skips the lock in getInstance() still sees a fully built
         * instance.
         */
        @Volatile
        private var instance: AudioNotification? = null

        /**
         * Double-checked locking: the first check avoids the lock once the instance exists, and
         * the second, inside the lock, stops two threads that both saw null from each creating
         * one.
         */
        fun getInstance(): AudioNotification {
            if (instance != null)
                return instance!!

            synchronized(AudioNotification::class.java) {
                if (instance == null) {
                    instance = AudioNotification()
                }
            }
            return instance!!
        }
    }
}
