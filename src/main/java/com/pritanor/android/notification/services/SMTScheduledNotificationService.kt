/*
 * Displays a scheduled notification whose payload arrives in the "notification_data" and
 * "source_type" extras, the same keys SMTAlarmService puts on its alarm intent. The payload is
 * parsed with NotificationRecordManager, shown with NotificationDisplayer, and then marked with
 * status "r". Any exception is logged and swallowed.
 */
package com.pritanor.android.notification.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationDisplayer
import com.pritanor.android.notification.NotificationFactory
import com.pritanor.android.notification.NotificationRecordManager

internal class SMTScheduledNotificationService : JobIntentService() {

    companion object {
        private const val JOB_ID = 1002

        fun getJobId():Int {
            return JOB_ID
        }

        fun enqueue(context: Context, intent: Intent) {
            val jobId = getJobId()
            enqueueWork(context, SMTScheduledNotificationService::class.java, jobId, intent)
        }
    }

    private val TAG = SMTAlarmService::class.java.simpleName

    override fun onHandleWork(intent: Intent) {

        try {
            val notificationData = intent.getStringExtra("notification_data")
            // A missing source type reads as 0.
            val sourceType = intent.getIntExtra("source_type", 0)
            val notificationRecord = NotificationRecordManager()
            if(notificationData != null) {
                // Display only happens after the payload parses. Status "r" is recorded only after
                // handleNotification returns without throwing.
                val smtNotificationData = notificationRecord.parseNotificationData(notificationData, sourceType)
                // If parsing yields null, nothing is displayed and no status changes.
                if(smtNotificationData != null) {
                    NotificationDisplayer(NotificationFactory()).handleNotification(applicationContext,
                            notificationData, sourceType, false)
                    notificationRecord.updateScheduledStatus(applicationContext, smtNotificationData.mTrid, "r")
                }
            }
        }catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
        }
    }
}
