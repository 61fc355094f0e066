/*
 * Posts a notification that shows only the title: createBuilder receives the title with an empty
 * message and subtitle, and a tap is sent to SMTPNActionReceiver with the same marker extras as
 * the simple type, so the simple type's click path handles it. The system NotificationManager is
 * stored in the inherited field before the builder is made, and the notification is posted under
 * the model's existing id.
 */
package com.pritanor.android.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils

class TitleOnlyNotificationHandler : NotificationHandler() {
    private fun createClickPendingIntent(
        context: Context,
        data: SMTNotificationData
    ): PendingIntent {
        val requestID = System.currentTimeMillis().toInt()
        val bundle = Bundle().apply {
            putString(
                "type",
                NotificationType.SIMPLE.type
            )
            putString("simple_other_region_clicked", "simple_other_region_clicked")
            putParcelable("notificationParcel", data)
            // Sticky is always false here whatever the model holds, unlike the simple type, which
            // copies mStickyEnabled.
            putBoolean("stickyEnabled", false)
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

    fun showTitleOnlyNotification(context: Context, notifModel: SMTNotificationData) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            notificationManager = this
        }
            val mainNotificationBuilder = createBuilder(
                context,
                notifModel.mTitle?:"","","",
            createClickPendingIntent(context, notifModel),
            notifModel
        ).setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    NotificationUtils.formatText(
                        notifModel.mMessage ?: ""
                    )
                )
            )

        mainNotificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setLargeIcon(null)

        // No id is generated here, so notificationId must already be set, and posting under an id
        // already on screen replaces that notification.
        notificationManager?.notify(notifModel.notificationId, mainNotificationBuilder.build())

    }
}
