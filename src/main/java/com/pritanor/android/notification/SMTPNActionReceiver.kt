/*
 * Handles broadcasts fired from notifications. A delete action goes to
 * NotificationActions.onNotificationDismissed. Otherwise the "type" extra picks a handler for each
 * notification style, and anything left that carries a "smatechAction" extra goes to
 * NotificationActionHandler. Everything runs inside one catch of Throwable, so no error escapes
 * onReceive.
 */
package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.notification.gif.GifNotificationManager
import com.pritanor.android.notification.models.SMTNotificationData
import java.lang.ref.WeakReference

class SMTPNActionReceiver : BroadcastReceiver() {

    private val tag = SMTPNActionReceiver::class.java.simpleName

    /**
     * The checks run in a fixed order (delete, then type, then generic action), and each branch
     * returns, so at most one handler runs per broadcast.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            val notificationActions = NotificationActions()
            // A delete broadcast with no extras still returns here without any other handling.
            if (intent?.action != null && intent.action == "com.pritanor.android.notif_action_delete") {
                intent.extras?.let { extras ->
                    notificationActions.onNotificationDismissed(context, extras)
                }
                return
            }

            // Without extras nothing is handled; after this line the intent is known to be
            // non-null.
            val extras: Bundle = intent?.extras ?: return
            val notificationData: SMTNotificationData? =
                extras.getParcelable("notificationParcel")
            // Check if type key exists use to differentiate between Carousel, Gif, Audio,Simple, etc. notifications
            if (extras.containsKey("type") && intent.action != "smartechNotificationListener") {
                // A type value that equals none of the styles below falls through to the
                // smatechAction check.
                val type = extras.get("type")

                if (type == NotificationType.CAROUSEL_PORTRAIT.type || type == NotificationType.CAROUSEL_LANDSCAPE.type) {
                    // Unlike the other styles, this branch sends no EVENT_PN_CLICKED broadcast and
                    // makes no cancelNotification call.
                    context?.let { notificationActions.handleCarouselClick(it, extras) }
                    return
                }
                // Audio, big image and simple all follow the same order: broadcast the click, run
                // the style's own handler, then cancel the notification.
                if (type == NotificationType.AUDIO.type) {
                    context?.let {
                        notificationActions.sendLocalBroadcast(it, extras, "com.smartech.EVENT_PN_CLICKED")
                        AudioNotification.getInstance().handleAction(it, extras)
                        notificationActions.cancelNotification(it, extras)
                    }
                    return
                }
                if (type == NotificationType.BIG_IMAGE.type) {
                    context?.let {
                        notificationActions.sendLocalBroadcast(it, extras, "com.smartech.EVENT_PN_CLICKED")
                        val bigImageNotifier = BigImageNotifier()
                        bigImageNotifier.handleNotificationClick(
                            it,
                            extras
                        )
                        notificationActions.cancelNotification(it, extras)
                    }
                    return
                }

                if (type == NotificationType.SIMPLE.type) {
                    context?.let {
                        notificationActions.sendLocalBroadcast(it, extras, "com.smartech.EVENT_PN_CLICKED")
                        val simpleSender = SimpleNotificationSender()
                        simpleSender.handleClickAction(it, extras)
                        notificationActions.cancelNotification(it, extras)
                    }
                    return
                }
                // GIF broadcasts the click and hands off to its manager, but makes no
                // cancelNotification call.
                if (type == NotificationType.GIF.type) {
                    // A null context skips the handling, but the branch still returns.
                    context?.let {
                        notificationActions.sendLocalBroadcast(it, extras, "com.smartech.EVENT_PN_CLICKED")
                        val gifManager =
                            GifNotificationManager.getInstance(WeakReference(it))
                        gifManager.handleActionClick(it, extras)
                    }
                    return
                }
            }
            // A broadcast without this key is ignored without any log.
            if (!extras.containsKey("smatechAction")) {
                return
            }
            dispatchAction(context, intent, extras)

            // Logged only when dispatch returns normally.
            SMTLogger.d(tag, "handled notification: $extras")
        } catch (error: Throwable) {
            error.printStackTrace()
            SMTLogger.e(tag, ": error handling notification $error")
        }
    }

    /**
     * A null context or intent ends silently; otherwise a new NotificationActionHandler is created
     * for each broadcast.
     */
    private fun dispatchAction(context: Context?, intent: Intent?, extras: Bundle) {

        if (context == null || intent == null) {
            return
        }

        val notificationActionHandler = NotificationActionHandler(context)
        notificationActionHandler.handleAction(intent, extras)
    }
}
