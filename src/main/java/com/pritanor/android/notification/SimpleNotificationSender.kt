/*
 * Builds and posts a plain text push notification and handles taps on it. showSimpleNotification
 * assigns an id and records delivery when the model has none, and stores the system
 * NotificationManager in the inherited notificationManager field. It then adds a custom expanded
 * RemoteViews layout and action buttons to the builder from createBuilder, and posts the result
 * under that id. Taps go as broadcasts to SMTPNActionReceiver carrying the model as a parcel plus
 * a marker extra, which handleClickAction checks before recording the click and opening the deep
 * link.
 */
package com.pritanor.android.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.R
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import org.json.JSONObject

class SimpleNotificationSender : NotificationHandler() {

    private fun createClickPendingIntent(
        context: Context,
        data: SMTNotificationData
    ): PendingIntent {
        // Using the current time as the request code gives each call its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier notification's intent.
        val requestID = System.currentTimeMillis().toInt()
        val bundle = Bundle().apply {
            putString(
                "type",
                NotificationType.SIMPLE.type
            )
            // The marker's key and value are identical, and handleClickAction checks both before
            // treating the broadcast as a tap on the notification body.
            putString("simple_other_region_clicked", "simple_other_region_clicked")
            putParcelable("notificationParcel", data)
            putBoolean("stickyEnabled", data.mStickyEnabled)
        }
        val intent = Intent(context, SMTPNActionReceiver::class.java).apply {
            putExtras(bundle)
        }
        return PendingIntent.getBroadcast(
            context,
            requestID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

    }

    fun showSimpleNotification(context: Context, notifModel: SMTNotificationData) {
        SMTLogger.d("SimplePN 1", notifModel.notificationId.toString())
        // Zero means the model has no id yet, and only then is an id generated and delivery
        // tracked, so a model reposted with its id keeps it and is not counted as delivered twice.
        if (notifModel.notificationId == 0) {
            notifModel.notificationId = NotificationUtils.generateNotificationId()
            trackDelivery(context, notifModel)
        }
        SMTLogger.d("SimplePN 2", notifModel.notificationId.toString())
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            // The manager is stored before anything else, because notify below reads it back
            // through notificationManager.
            notificationManager = this
        }

        val mainNotificationBuilder = createBuilder(
            context,
            notifModel.mTitle ?: "",
            notifModel.mMessage ?: "",
            notifModel.mSubtitle ?: "",
            createClickPendingIntent(context, notifModel),
            notifModel
        ).setStyle(
            NotificationCompat.BigTextStyle().bigText(
                NotificationUtils.formatText(
                    notifModel.mMessage ?: ""
                )
            )
        )

        val simpleNotificationView =
            RemoteViews(context.packageName, R.layout.notification_simple_layout).apply {
                setTextViewText(R.id.sm_title, NotificationUtils.formatText(notifModel.mTitle))
                setTextViewText(R.id.sm_message, NotificationUtils.formatText(notifModel.mMessage))
                // The close icon keeps the layout's own visibility unless the notification is
                // sticky; sticky ones show it and wire it to a PendingIntent from
                // PushNotificationManager carrying the same marker action.
                if (notifModel.mStickyEnabled) {
                    setViewVisibility(R.id.sm_icon_close, View.VISIBLE)
                    val closeClickPendingIntent =
                        PushNotificationManager.getInstance().buildPendingIntent(
                            context, notifModel,
                            "simple_other_region_clicked", 8
                        )
                    setOnClickPendingIntent(R.id.sm_icon_close, closeClickPendingIntent)
                }
            }

        mainNotificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setLargeIcon(null)
            .setCustomBigContentView(simpleNotificationView)
        addActionButtons(context, notifModel, mainNotificationBuilder)
        notificationManager?.notify(notifModel.notificationId, mainNotificationBuilder.build())

    }

    fun processExtras(context: Context?, extras: Bundle) {
    }

    fun handleClickAction(context: Context, extras: Bundle) {
        // Both the key and its exact value must match, so a bundle with any other marker falls
        // through and nothing is tracked or opened.
        if (extras.containsKey("simple_other_region_clicked") && "simple_other_region_clicked" == extras["simple_other_region_clicked"]) {
            val data =
                extras.getParcelable<SMTNotificationData>("notificationParcel")
            // Missing fields fall back to an empty string, an empty JSON object, source 1 and an
            // empty map before the click is recorded.
            EventTracker.getInstance(context).trackNotificationClicked(
                data?.mTrid ?: "",
                data?.mPNMeta ?: JSONObject().toString(),
                data?.mDeepLinkPath ?: "",
                data?.mSource ?: 1,
                data?.mSmtAttributePayload ?: HashMap<String, String>(),
                data?.mIsScheduledPN!!
            )
            // The deep link opens only after the click is recorded, with an empty path when the
            // parcel has none.
            NotificationUtils.handleDeepLink(
                context,
                data?.mDeepLinkPath ?: "",
                data?.mCustomPayload
            )

        }

    }

}
