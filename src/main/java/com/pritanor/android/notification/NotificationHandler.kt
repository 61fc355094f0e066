/*
 * Base class for notification builders, holding the steps they share. createBuilder assembles a
 * NotificationCompat.Builder from title, text, subtitle and either an SMTNotificationData or a
 * PushPayload parcel. It wires in the content intent, a delete intent from createDeleteIntent, the
 * channel, sound, sticky state and icons. addActionButtons then adds one broadcast action per
 * button, packing the extras that NotificationActionHandler reads back when the button is pressed.
 * trackDelivery stores the notification id against its trid in the database.
 */
package com.pritanor.android.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.pritanor.android.R
import com.pritanor.android.database.DbManager
import com.pritanor.android.notification.carousel.PushPayload
import com.pritanor.android.notification.channel.NotificationChannelManager
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import java.lang.ref.WeakReference

abstract class NotificationHandler {
    /**
     * Assigned in createBuilder and used there for channel and sound lookups; reading it before
     * the first createBuilder call throws UninitializedPropertyAccessException.
     */
    private lateinit var channelHelper: NotificationChannelManager
    protected var notificationManager: NotificationManager? = null

    protected fun addActionButtons(
        context: Context,
        notifModel: SMTNotificationData,
        notificationBuilder: NotificationCompat.Builder
    ) {
        val actionButtonList: List<SMTActionButtonData>? = notifModel.mActionButtonList
        // A null button list adds no actions.
        if (actionButtonList != null) {
            for (actionObj in actionButtonList) {
                // A fresh id per button serves as the PendingIntent request code, so buttons of
                // one notification do not share a PendingIntent, as intents differing only in
                // extras would under FLAG_UPDATE_CURRENT.
                val actionId = NotificationUtils.generateNotificationId()
                val actionBundle = Bundle()
                // These keys match the ones NotificationActionHandler.handleAction reads: the
                // button parcel supplies the type code, and the deep link string is read
                // separately.
                actionBundle.putString("actionName", actionObj.actionName)
                actionBundle.putString("actionDeeplink", actionObj.actionDeeplink)
                actionBundle.putInt("actionId", actionId)
                actionBundle.putString("smatechAction", "smatechAction")
                actionBundle.putParcelable("notificationParcel", notifModel)
                actionBundle.putParcelable("notificationActionButtonParcel", actionObj)
                actionBundle.putBoolean("stickyEnabled", notifModel.mStickyEnabled)
                val actionIntent = Intent(context, SMTPNActionReceiver::class.java)
                actionIntent.action = "smartechNotificationListener"
                actionIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                actionIntent.putExtras(actionBundle)
                val actionPendingIntent:PendingIntent = PendingIntent.getBroadcast(context, actionId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                // The RemoteInput key matches the one handleReply reads the typed text from.
                if(actionObj.actionType == ActionButtonType.REPLY.value) {
                    // Reply buttons take text input from the notification itself
                    val remoteInput = RemoteInput.Builder("key_text_reply").run {
                        setLabel("Enter your reply here.")
                        build()
                    }
                    val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_action_play, "Reply", actionPendingIntent)
                        .addRemoteInput(remoteInput)
                        .build()
                    notificationBuilder.addAction(replyAction)
                } else {
                    // Other buttons get no icon, only their name as the label.
                    notificationBuilder.addAction(0, actionObj.actionName, actionPendingIntent)
                }
            }
        }
    }

    /**
     * The request code is the notification id or the PushPayload notificationId. FLAG_ONE_SHOT lets the
     * intent fire only once; FLAG_UPDATE_CURRENT gives a re-posted notification its latest parcel.
     */
    open fun createDeleteIntent(context: Context, notificationParcel: Parcelable): PendingIntent {
        val intent = Intent(context, SMTPNActionReceiver::class.java)
        intent.action = "com.pritanor.android.notif_action_delete"
        val bundle = Bundle()
        if (notificationParcel is SMTNotificationData) {
            bundle.putString("type", notificationParcel.mNotificationType)
        } else if (notificationParcel is PushPayload) {
            bundle.putString("type", notificationParcel.notificationType)
        }
        bundle.putParcelable("notificationParcel", notificationParcel)
        intent.putExtras(bundle)
        // A parcel that is neither SMTNotificationData nor PushPayload fails this cast with
        // ClassCastException.
        val id: Int = if (notificationParcel is SMTNotificationData) notificationParcel.notificationId else (notificationParcel as PushPayload).notificationId
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    protected fun createBuilder(
        context: Context,
        notificationTitle: String,
        notificationText: String,
        notificationSubtitle: String,
        contentPendingIntent: PendingIntent,
        notificationParcel: Parcelable
    ): NotificationCompat.Builder {
        channelHelper = NotificationChannelManager.getInstance(WeakReference(context))
        // Channel id, sound flag and sound file of the notification
        val (channelId, sound, soundUri) = if (notificationParcel is SMTNotificationData) Triple(notificationParcel.mChannelId?:"", notificationParcel.mSound, notificationParcel.mSoundFile?:"") else if (notificationParcel is PushPayload) Triple(notificationParcel.channelId?:"", notificationParcel.sound, notificationParcel.soundFile?:"") else Triple("", "", "")
        // The cast only succeeds when the sound value is a Boolean; the fallback Triple's empty
        // string throws ClassCastException here.
        val mBoolSound = sound as Boolean
        // From API 26 a builder needs a channel id, so the given id, which may be empty, is
        // resolved through the channel manager.
        val mBuilder = if (Build.VERSION.SDK_INT >= 26) NotificationCompat.Builder(context, channelHelper.getValidChannelId(channelId)) else NotificationCompat.Builder(context)
        val options = NotificationUtils.getNotificationOptions(context)
        // Auto-cancel removes the notification on tap and only-alert-once keeps updates silent;
        // the delete intent broadcasts to SMTPNActionReceiver when the user clears the
        // notification.
        mBuilder.setContentTitle(NotificationUtils.formatText(notificationTitle)).setContentText(NotificationUtils.formatText(notificationText)).setLargeIcon(
            BitmapFactory.decodeResource(context.resources, options.largeIconId)).setAutoCancel(true).setContentIntent(contentPendingIntent).setOnlyAlertOnce(true).setDeleteIntent(
            createDeleteIntent(context, notificationParcel)).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        val isSticky = if (notificationParcel is SMTNotificationData) notificationParcel.mStickyEnabled else if (notificationParcel is PushPayload) notificationParcel.stickyEnabled else false
        // Sticky notifications become ongoing and override the auto-cancel set above, so a tap
        // does not remove them.
        if (isSticky) {
            mBuilder.setOngoing(true)
            mBuilder.setAutoCancel(false)
        }
        // Subtitles that are blank or only whitespace are left off.
        if (notificationSubtitle.trim().isNotEmpty()) {
            mBuilder.setSubText(NotificationUtils.formatText(notificationSubtitle))
        }
        // Before Android O the sound is set on the notification instead of the channel
        if (Build.VERSION.SDK_INT < 26 && mBoolSound) {
            mBuilder.setSound(channelHelper.getSoundUri(soundUri))
        }
        // From API 21 the transparent small icon is tinted with the configured color;
        // Color.parseColor throws IllegalArgumentException for a color string it cannot read.
        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setSmallIcon(options.smallIconTransparentId)
            mBuilder.setColor(Color.parseColor(options.transparentIconBgColor))
        } else {
            mBuilder.setSmallIcon(options.smallIconId)
        }
        return mBuilder
    }

    fun trackDelivery(context: Context, notifModel: SMTNotificationData) {
        // Stores the notification id under the trid in the database.
        DbManager.getInstance(WeakReference(context)).setNotificationId(notifModel.mTrid, notifModel.notificationId)
    }
}
