package com.pritanor.android.notification.gif

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.R
import com.pritanor.android.download.LocalMediaLoader
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.PushNotificationManager
import com.pritanor.android.notification.NotificationHandler
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTNotificationOptions
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.SimpleNotificationSender
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import java.lang.ref.WeakReference

/**
 * Manages the full lifecycle of animated GIF push notifications.
 *
 * Frames are decoded and replayed locally with [GifPlayer]; frame rendering,
 * notification posting and action handling synchronize on [lock].
 */
class GifNotificationManager private constructor(
    private val contextRef: WeakReference<Context>
) : NotificationHandler() {

    companion object {

        @Volatile
        private var instance: GifNotificationManager? = null

        private fun createInstance(reference: WeakReference<Context>) =
            GifNotificationManager(reference)

        /**
         * Returns the singleton instance, creating it on first call.
         *
         * @param context A [WeakReference] to the application or activity context.
         */
        fun getInstance(context: WeakReference<Context>): GifNotificationManager =
            instance ?: synchronized(GifNotificationManager::class.java) {
                if (instance == null) {
                    // Only the first caller's context is kept. Later calls return the same
                    // instance and ignore their argument.
                    instance = createInstance(context)
                }
                instance!!
            }
    }

    private val tag = GifNotificationManager::class.java.simpleName

    private var gifPlayer: GifPlayer? = null
    private var gifBitmap: Bitmap? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var currentData: SMTNotificationData? = null

    // Guards frame rendering, notification posting and action handling.
    private val lock = Any()

    /**
     * Displays a GIF notification for [notifData].
     *
     * If the current notification is a scheduled one that is not snoozed, the GIF
     * is played right away from [notifData]'s local media. Otherwise the media is
     * downloaded first and the notification is shown once the download finishes,
     * falling back to a simple notification when no media is available.
     */
    private fun showNotification(context: Context, notifData: SMTNotificationData, source: Int) {
        val notificationOptions = NotificationUtils
            .getNotificationOptions(context)

        val previous = currentData
        // When called from handleNotification, currentData already holds notifData, so this tests
        // its own scheduled and snoozed flags.
        val isScheduledNotSnoozed = previous != null
                && previous.mIsScheduledPN == 1
                && (currentData == null || currentData?.mIsSnoozedNotification != 1)

        if (isScheduledNotSnoozed) {
            currentData = notifData
            // No download happens on this branch; the GIF is read from notifData.mMediaLocalPath
            // as it stands.
            loadGif(notifData, context, notificationOptions)
            setupBuilder(context, notifData)
            val notification = notificationBuilder!!.build()
            postNotification(notification, notifData.notificationId)
        } else {
            MediaDownloader().download(context, notifData, object : MediaDownloader.DownloadCallback {
                override fun onSuccess(data: SMTNotificationData) {
                    try {
                        val mediaPath = data.mMediaLocalPath
                        // A null or empty local path means no media was stored, so a simple
                        // notification is sent instead.
                        if (mediaPath != null && !mediaPath.equals("", ignoreCase = true)) {
                            val foregroundTrid = currentData?.mTrid
                            // Another notification became current while this one was downloading,
                            // so it gets a static frame with a play button and does not take over
                            // the single shared player.
                            if (foregroundTrid != data.mTrid) {
                                showGifLayout(context, notificationOptions, data, true)
                            } else {
                                currentData = data
                                setupBuilder(context, data)
                                val notification = notificationBuilder!!.build()
                                postNotification(notification, data.notificationId)
                                loadGif(data, context, notificationOptions)
                            }
                        } else {
                            showGifLayout(context, notificationOptions, data, false)
                        }
                    } catch (e: Exception) {
                        // Failures are only logged here; no fallback notification is posted from
                        // this callback. A null message is logged as "null".
                        SMTLogger.e(tag, e.message.toString())
                    }
                }

                override fun onFailure(data: SMTNotificationData) {
                    // A failed download falls back to a simple notification.
                    showGifLayout(context, notificationOptions, data, false)
                }
            })
        }
    }

    /**
     * Creates [notificationBuilder] via [createBuilder] and adds the action
     * buttons of [data] to it.
     */
    private fun setupBuilder(context: Context, data: SMTNotificationData) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        if (notificationManager != null) {
            this.notificationManager = notificationManager as NotificationManager
            val title = data.mTitle ?: ""
            val message = data.mMessage ?: ""
            val subtitle = data.mSubtitle ?: ""
            val intent = createPendingIntent(context, data)
            // The builder is replaced on every call, so options and the content intent are applied
            // afresh each time.
            notificationBuilder = createBuilder(context, title, message, subtitle, intent, data)
            notificationBuilder?.let { addActionButtons(context, data, it) }
        } else {
            // A missing notification service is reported with the same exception a failed non-null
            // cast would raise.
            throw NullPointerException(
                "null cannot be cast to non-null type android.app.NotificationManager"
            )
        }
    }

    /**
     * Renders the initial remote view. If [isGifAvailable] is true, sets up the
     * remote view with a placeholder and a play button; otherwise falls back to a
     * simple notification.
     */
    private fun showGifLayout(
        context: Context,
        notificationOptions: SMTNotificationOptions,
        data: SMTNotificationData,
        isGifAvailable: Boolean
    ) {
        val remoteView = RemoteViews(context.packageName, R.layout.notification_gif_layout)
        if (isGifAvailable) {
            val placeholderBitmap = NotificationUtils
                .getBitmapFromResource(context, notificationOptions.placeHolderIcon)
            remoteView.setImageViewBitmap(R.id.gif_image, placeholderBitmap)
            remoteView.setViewVisibility(R.id.gif_icon_play, View.VISIBLE)
            // Code 7 is handled in handleActionClick as "play", which restarts the animation.
            remoteView.setOnClickPendingIntent(
                R.id.gif_icon_play,
                PushNotificationManager.getInstance().buildPendingIntent(
                    context, data, "gifItemClickedKey", 7
                )
            )
            // Sticky notifications are not cancelled on tap (see code 6), so the close button
            // (code 8) is how they get removed.
            if (data.mStickyEnabled) {
                remoteView.setViewVisibility(R.id.gif_icon_close, View.VISIBLE)
                remoteView.setOnClickPendingIntent(
                    R.id.gif_icon_close,
                    PushNotificationManager.getInstance().buildPendingIntent(
                        context, data, "gifItemClickedKey", 8
                    )
                )
            }
            bindTexts(remoteView, data)
            // The shared builder holds the current notification's, or none yet: this one gets its
            // own, under the lock so that the current GIF's frames cannot replace it before the post.
            synchronized(lock) {
                setupBuilder(context, data)
                notificationBuilder?.setCustomBigContentView(remoteView)
                applyLargeIconStyle(remoteView)
                val notification = notificationBuilder!!.build()
                postNotification(notification, data.notificationId)
            }
        } else {
            remoteView.setViewVisibility(R.id.gif_icon_play, View.GONE)
            // This rewrites the type on the shared data object, so later reads of
            // mNotificationType see SIMPLE.
            data.mNotificationType = NotificationType.SIMPLE.type
            SimpleNotificationSender().showSimpleNotification(context, data)
        }
    }

    /** Sets [mTitle] and [mMessage] as text on the remote view's title and message views. */
    private fun bindTexts(remoteView: RemoteViews, data: SMTNotificationData) {
        remoteView.setTextViewText(R.id.gif_title, NotificationUtils.formatText(data.mTitle))
        remoteView.setTextViewText(R.id.gif_message, NotificationUtils.formatText(data.mMessage))
    }

    /**
     * Starts a [GifPlayer] for the GIF at [data]'s [mMediaLocalPath].
     * Each frame is rendered via [updateGifView]. When the last frame is
     * reached [finishGif] is called.
     */
    private fun loadGif(data: SMTNotificationData, context: Context, options: SMTNotificationOptions) {
        gifPlayer = GifPlayer()
        gifPlayer?.setFrameListener(object : GifPlayer.FrameListener {
            override fun onFrame(frame: Bitmap?) {
                if (frame != null) {
                    // updateGifView posts through postNotification, which locks again; this
                    // nesting works because synchronized monitors are reentrant.
                    synchronized(lock) {
                        var isLastFrame = false
                        gifPlayer?.let { loader ->
                            if (loader.currentFrame == loader.frameCount - 1) {
                                isLastFrame = true
                                // finishGif runs before gifBitmap is updated, so any frame it
                                // re-renders is the previous one; the last frame is rendered just
                                // below with the play button shown.
                                finishGif(data)
                            }
                        }
                        // Because this follows finishGif, gifBitmap holds the last frame after the
                        // animation ends.
                        gifBitmap = frame
                        updateGifView(frame, context, isLastFrame, options, data)
                    }
                }
            }
        })
        val file = LocalMediaLoader.load(data.mMediaLocalPath)
        gifPlayer?.setSource(file)
        gifPlayer?.start()
    }

    /**
     * Renders [bitmap] into the GIF image view, toggles the play/close button
     * visibility based on [isPlayVisible], sets the large icon, and (re)posts the
     * notification.
     */
    private fun updateGifView(
        bitmap: Bitmap,
        context: Context,
        isPlayVisible: Boolean,
        options: SMTNotificationOptions,
        data: SMTNotificationData
    ) {
        val remoteView = RemoteViews(context.packageName, R.layout.notification_gif_layout)
        remoteView.setImageViewBitmap(R.id.gif_image, bitmap)
        if (isPlayVisible) {
            remoteView.setViewVisibility(R.id.gif_icon_play, View.VISIBLE)
            remoteView.setOnClickPendingIntent(
                R.id.gif_icon_play,
                PushNotificationManager.getInstance().buildPendingIntent(
                    context, data, "gifItemClickedKey", 7
                )
            )
        } else {
            remoteView.setViewVisibility(R.id.gif_icon_play, View.GONE)
        }
        if (data.mStickyEnabled) {
            remoteView.setViewVisibility(R.id.gif_icon_close, View.VISIBLE)
            remoteView.setOnClickPendingIntent(
                R.id.gif_icon_close,
                PushNotificationManager.getInstance().buildPendingIntent(
                    context, data, "gifItemClickedKey", 8
                )
            )
        }
        remoteView.setImageViewBitmap(
            R.id.gif_large_icon,
            NotificationUtils.getBitmapFromResource(context, options.largeIconId)
        )
        bindTexts(remoteView, data)
        // A new builder is made for every frame, which also creates a new content PendingIntent
        // each time.
        setupBuilder(context, data)
        notificationBuilder?.setCustomBigContentView(remoteView)
        applyLargeIconStyle(remoteView)
        val notification = notificationBuilder!!.build()
        postNotification(notification, data.notificationId)
    }

    /**
     * If [data] is the current notification, stops [GifPlayer] and, when the
     * animation has completed, re-renders the last frame with the play button.
     * Then releases the player and the last frame.
     *
     * @param data The notification data whose GIF animation should end.
     */
    private fun finishGif(data: SMTNotificationData) {
        // Calls for data that is no longer current do nothing, leaving the shared player and frame
        // untouched.
        if (currentData?.mTrid != data.mTrid) return
        val isCompleted = gifPlayer?.isCompleted() ?: false
        gifPlayer?.stop()
        val frame = gifBitmap
        if (isCompleted && frame != null) {
            // The weak context must still be reachable here; a cleared reference throws.
            val context = contextRef.get()!!
            val opts = NotificationUtils.getNotificationOptions(contextRef.get()!!)
            updateGifView(frame, context, true, opts, data)
        }
        // With the player cleared, frames that still arrive skip the last-frame check in the
        // listener.
        gifPlayer = null
        gifBitmap = null
    }

    /**
     * Posts a new or updated notification via [NotificationManager.notify] while
     * holding [lock].
     */
    private fun postNotification(notification: Notification, id: Int) {
        // Posting under lock keeps frame updates from interleaving with the cancels done in
        // handleActionClick.
        synchronized(lock) {
            notificationManager?.notify(id, notification)
        }
    }

    /**
     * Builds a [PendingIntent] that delivers a broadcast to [SMTPNActionReceiver]
     * with "gifItemClickedKey" set to 6 and the full [data] parcel as an extra.
     */
    private fun createPendingIntent(context: Context, data: SMTNotificationData): PendingIntent {
        // The request code is the low 32 bits of the current time. Calls in the same millisecond
        // share a code, and FLAG_UPDATE_CURRENT then replaces the earlier extras.
        val requestCode = System.currentTimeMillis().toInt()
        val extras = Bundle()
        extras.putString("type", data.mNotificationType)
        // Code 6 marks a tap on the notification body, as opposed to the play (7) and close (8)
        // buttons.
        extras.putInt("gifItemClickedKey", 6)
        extras.putParcelable("notificationParcel", data)
        val intent = Intent(context, SMTPNActionReceiver::class.java)
        intent.putExtras(extras)
        return PendingIntent.getBroadcast(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Stops and cleans the GIF animation, then deletes the cached file if its path
     * is not empty.
     *
     * @param data The notification whose GIF and local file should be released.
     */
    private fun cleanupMedia(data: SMTNotificationData) {
        finishGif(data)
        val path = data.mMediaLocalPath
        // An empty or null path means there is no cached file to delete.
        if (path != null && path.length > 0) {
            NotificationUtils.deleteMediaFile(path)
        }
    }

    /**
     * On API 24+, hides the large icon from the remote view and switches to a
     * [NotificationCompat.DecoratedCustomViewStyle].
     */
    private fun applyLargeIconStyle(remoteView: RemoteViews) {
        // From API 24 the decorated style draws the system header, so the layout's own large icon
        // is hidden and the builder's large icon is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            remoteView.setViewVisibility(R.id.gif_large_icon, View.GONE)
            notificationBuilder?.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            notificationBuilder?.setLargeIcon(null)
        }
    }

    /**
     * Entry point. Finishes the previous animation, assigns a notification ID if
     * missing, and delegates to [showNotification].
     *
     * @param context   Application or service context.
     * @param notifData Parsed notification payload.
     * @param source    Push source, passed through to [showNotification].
     */
    fun handleNotification(context: Context, notifData: SMTNotificationData, source: Int) {
        // Finish any previously running GIF before switching to a new notification.
        synchronized(lock) {
            // Stops the previous animation while currentData still points at it, because finishGif
            // ignores data that is not current.
            currentData?.let { finishGif(it) }
        }

        // An ID of 0 counts as missing. Only notifications that get a generated ID are saved here.
        if (notifData.notificationId == 0) {
            notifData.notificationId = NotificationUtils.generateNotificationId()
            trackDelivery(context, notifData)
        }
        // Must be set before showNotification, which reads currentData to pick its branch and to
        // match the trid after download.
        currentData = notifData
        showNotification(context, notifData, source)
    }

    /**
     * Stops the GIF animation and deletes the cached media for the notification
     * carried in [bundle].
     */
    fun onPNReceived(context: Context?, bundle: Bundle) {
        if (bundle.containsKey("notificationParcel")) {
            // If the key is present but its value is null, this throws. A value of another type
            // fails the cast.
            val payload = bundle.getParcelable<Parcelable>("notificationParcel") as SMTNotificationData?
                ?: throw NullPointerException(
                    "null cannot be cast to non-null type com.pritanor.android.notification.models.SMTNotificationData"
                )
            cleanupMedia(payload)
        }
    }

    /**
     * Handles taps on the notification from [createPendingIntent] (#6) as well as
     * the play / stop buttons (#7 / #8). All actions run while holding [lock].
     *
     * Actions:
     * - **#6 single tap** — tracks the click, dispatches the deep link and custom
     *   payload, and, if the notification is not sticky, cleans up media and
     *   cancels the notification.
     * - **#7 play** — stops the current animation, rebuilds the builder, and restarts
     *   the animation via [loadGif].
     * - **#8 stop** — stops the animation, cleans up media, and cancels the
     *   notification.
     *
     * @param context Application or service context.
     * @param bundle  Extras from the [SMTPNActionReceiver] broadcast.
     */
    fun handleActionClick(context: Context, bundle: Bundle) {
        // Bundles without the key, or with a code other than 6, 7 or 8, are ignored.
        if (bundle.containsKey("gifItemClickedKey")) {
            // A missing parcel makes every branch below do nothing.
            val payload = bundle.getParcelable<Parcelable>(
                "notificationParcel"
            ) as SMTNotificationData?

            when (bundle.getInt("gifItemClickedKey")) {
                6 -> {
                    if (payload != null) {
                        synchronized(lock) {
                            val eventTracker = EventTracker.getInstance(context)
                            eventTracker.trackNotificationClicked(
                                payload.mTrid,
                                payload.mPNMeta,
                                payload.mDeepLinkPath ?: "",
                                payload.mSource,
                                payload.mSmtAttributePayload ?: HashMap(),
                                payload.mIsScheduledPN
                            )
                            NotificationUtils.handleDeepLink(
                                context,
                                payload.mDeepLinkPath ?: "",
                                payload.mCustomPayload
                            )
                            // Sticky notifications stay posted, and keep their media, after a tap.
                            if (!payload.mStickyEnabled) {
                                cleanupMedia(payload)
                                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                                    ?: throw NullPointerException(
                                        "null cannot be cast to non-null type android.app.NotificationManager"
                                    )
                                (nm as NotificationManager).cancel(payload.notificationId)
                            }
                        }
                    }
                }

                7 -> {
                    if (payload != null) {
                        synchronized(lock) {
                            // Stop the running animation before starting a new play cycle.
                            currentData?.let { finishGif(it) }
                            setupBuilder(context, payload)
                            // currentData is set before loadGif so that the new player's
                            // last-frame finishGif matches this payload.
                            currentData = payload
                            loadGif(payload, context, NotificationUtils.getNotificationOptions(context))
                        }
                    }
                }

                8 -> {
                    if (payload != null) {
                        synchronized(lock) {
                            // The cached file is deleted even when payload is not the current
                            // notification; in that case finishGif does nothing.
                            cleanupMedia(payload)
                            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
                                ?: throw NullPointerException(
                                    "null cannot be cast to non-null type android.app.NotificationManager"
                                )
                            (nm as NotificationManager).cancel(payload.notificationId)
                        }
                    }
                }
            }
        }
    }
}
