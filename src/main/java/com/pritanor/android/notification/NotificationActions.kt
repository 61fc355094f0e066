/*
 * Handles what happens to a push notification after it is shown, so it acts on receipt, dismissal
 * and carousel clicks. It can also cancel the notification. Each receipt or dismissal is first
 * sent as a local broadcast. The payload's "type" extra then picks a per-type handler. Dismissals
 * read trid, meta, source and the scheduled flag from the stored parcel, record them as an event,
 * then continue through the same receipt path. The cancel methods remove a notification unless the
 * extras mark it sticky. One of them takes the id from the stored parcel.
 */
package com.pritanor.android.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.event.EventTracker
import com.pritanor.android.notification.audio.AudioNotification
import com.pritanor.android.notification.carousel.CarouselPortraitGenerator
import com.pritanor.android.notification.carousel.PushPayload
import com.pritanor.android.notification.carousel.SMTCarouselLandscapePNGenerator
import com.pritanor.android.notification.gif.GifNotificationManager
import com.pritanor.android.notification.models.SMTNotificationData
import java.lang.ref.WeakReference

class NotificationActions {

    /**
     * Builds a new one-entry list on every call, and isInDeviceMakeList matches against it by
     * exact, case-sensitive string equality.
     */
    private fun getDeviceMakeList(): ArrayList<String> {
        val list = mutableListOf<String>()
        list.add("xiaomi")
        // The cast works because on the JVM mutableListOf returns an ArrayList.
        return list as ArrayList<String>
    }

    /**
     * A null context makes the call do nothing, with no broadcast sent. Otherwise the broadcast
     * always goes out before any type handler runs, and a missing or unlisted type gets only the
     * broadcast.
     */
    fun onNotificationReceived(context: Context?, extras: Bundle, event: String) {
        if (context == null) return
        sendLocalBroadcast(context, extras, event)
        // The raw bundle value is compared with the String type constants, so a non-String or
        // absent "type" matches no branch.
        when (extras["type"]) {
            NotificationType.AUDIO.type -> {
                AudioNotification.getInstance().handleDelete(context, extras)
            }
            NotificationType.BIG_IMAGE.type -> {
                BigImageNotifier().cleanupMediaFile(context, extras)
            }
            NotificationType.SIMPLE.type -> {
                SimpleNotificationSender().processExtras(context, extras)
            }
            NotificationType.CAROUSEL_LANDSCAPE.type -> {
                SMTCarouselLandscapePNGenerator(WeakReference(context)).restoreFromExtras(
                    context,
                    extras
                )
            }
            NotificationType.CAROUSEL_PORTRAIT.type -> {
                CarouselPortraitGenerator(WeakReference(context)).restoreState(
                    context,
                    extras
                )
            }
            NotificationType.GIF.type -> {
                GifNotificationManager.getInstance(WeakReference(context)).onPNReceived(context, extras)
            }
        }
    }

    /**
     * The event string becomes the intent action, and every extra is copied onto the intent.
     */
    fun sendLocalBroadcast(context: Context, extras: Bundle, event: String) {
        Intent(event).apply {
            putExtras(extras)
        }.also {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it)
        }
    }

    /**
     * Requires the carousel setup parcel in extras: a missing parcel throws NullPointerException,
     * and a parcel that is not a PushPayload throws ClassCastException. A missing click index
     * reads as 0, and 0 or below is ignored. Example: an index of 2 with the portrait type goes to
     * the portrait generator. Any other type, including null, goes to the landscape generator.
     */
    fun handleCarouselClick(context: Context, extras: Bundle) {
        val clickedIndex = extras.getInt("carouselItemClicked")
        val carouselSetup = (extras.getParcelable<Parcelable>("com.pritanor.android.CAROUSEL_SET_UP_KEY")
                ?: throw NullPointerException("null cannot be cast to non-null type com.pritanor.android.notification.carousel.SMTCarouselSetup")) as PushPayload
        val type = extras.getString("type")

        if (clickedIndex > 0) {
            when (type) {
                NotificationType.CAROUSEL_PORTRAIT.type -> {
                    CarouselPortraitGenerator(WeakReference(context))
                        .handleAction(clickedIndex, carouselSetup)
                }
                else -> {
                    SMTCarouselLandscapePNGenerator(WeakReference(context))
                        .handleAction(clickedIndex, carouselSetup)
                }
            }
        }
    }

    /**
     * The parcel is either SMTNotificationData or PushPayload. For PushPayload, isScheduledPN, trid,
     * source and pnMeta fill the scheduled flag, trid, source and meta.
     */
    fun onNotificationDismissed(context: Context?, extras: Bundle) {
        if (extras.containsKey("notificationParcel")) {
            val notificationPayload = extras.get("notificationParcel")
            // When the parcel is SMTNotificationData, the smart cast lets the fields be read
            // directly. Any other non-null parcel is cast to PushPayload, and a non-PushPayload
            // throws ClassCastException.
            val isNotNative = notificationPayload is SMTNotificationData
            val isScheduledDissmissed =
                if (isNotNative) notificationPayload.mIsScheduledPN
                else {
                    ((notificationPayload
                            ?: throw NullPointerException("null cannot be cast to non-null type com.pritanor.android.notification.carousel.SMTCarouselSetup")) as PushPayload)
                        .isScheduledPN
                }

            val trid =
                if (isNotNative) notificationPayload.mTrid else ((notificationPayload as PushPayload).trid)

            val source =
                if (isNotNative) notificationPayload.mSource else ((notificationPayload as PushPayload).source)

            val meta =
                if (isNotNative) notificationPayload.mPNMeta else ((notificationPayload as PushPayload).pnMeta)

            // Tracking is skipped when context is null. A null trid throws at the !! here.
            if (context != null) {
                EventTracker.getInstance(context)
                    .trackNotificationDismissed(trid!!, meta, source, isScheduledDissmissed)
            }

        }
        // Runs whether or not the parcel was present, so receivers hear the dismissal even when
        // nothing was tracked.
        onNotificationReceived(context, extras, "com.smartech.EVENT_PN_DISMISSED")
    }

    fun cancelNotification(context: Context?, extras: Bundle) {
        // True when the key is absent or holds false. Only an explicit true keeps the
        // notification.
        val shouldClear =
            !extras.containsKey("stickyEnabled") || extras.containsKey("stickyEnabled") && !extras.getBoolean("stickyEnabled")

        if (shouldClear) {
            val notificationData = extras.getParcelable<SMTNotificationData>("notificationParcel")

            // The id comes from the notification parcel, else from the carousel setup notificationId. If
            // neither exists the id is -1 and nothing is cancelled.
            val id = if (notificationData != null) {
                notificationData.notificationId
            } else {
                val setup = extras.getParcelable<PushPayload>("com.pritanor.android.CAROUSEL_SET_UP_KEY")
                setup?.notificationId ?: -1
            }

            if (id != -1) {
                (context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(id)
            }
        }
    }

    /**
     * Uses the same sticky rule as cancelNotification, but the caller supplies the id instead of
     * reading it from the parcel.
     */
    fun cancelStickyAwareNotification(context: Context?, id: Int, extras: Bundle) {
        val shouldClear =
            !extras.containsKey("stickyEnabled") || extras.containsKey("stickyEnabled") && !extras.getBoolean("stickyEnabled")

        if (shouldClear) {
            (context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(id)
        }
    }

    /**
     * Cancels regardless of any sticky flag.
     */
    fun cancelNotificationById(context: Context?, id: Int) {
        (context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(id)
    }

    fun isInDeviceMakeList(deviceMake: String): Boolean {
        return getDeviceMakeList().contains(deviceMake)
    }
}
