/*
 * Turns a parcelled notification and its raw payload into an exact wake-up alarm that later
 * broadcasts to SMTScheduledPNReceiver. onHandleWork reads the extras, works out the alarm request
 * code with getIdKeyForAlarm, and checks whether an alarm already exists for that code. If one
 * exists, it cancels it, deletes that notification's cached media and updates its collapse entry
 * before re-arming. Unless the work came from a reboot or a snooze, it then records delivery and
 * starts WorkManager. Every failure is only logged, so the job never rethrows.
 */
package com.pritanor.android.notification.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.JobIntentService
import com.pritanor.android.database.DbManager
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.SMTScheduledPNReceiver
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import com.pritanor.android.workmgr.WorkManagerHelper
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class SMTAlarmService : JobIntentService() {

    companion object {
        /**
         * JobIntentService expects each service class to keep one job id;
         * SMTScheduledNotificationService uses 1002, so the two queues stay apart.
         */
        private const val ALARM_JOB_ID = 1001

        fun getJobId(): Int {
            return ALARM_JOB_ID
        }

        fun enqueue(context: Context, intent: Intent) {
            val jobId = getJobId()
            enqueueWork(context, SMTAlarmService::class.java, jobId, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val TAG = SMTAlarmService::class.java.simpleName
        // If extraction fails, these stay uninitialised and the first read below throws; the outer
        // catch logs that, so nothing is scheduled or tracked.
        lateinit var notifData: SMTNotificationData
        lateinit var receivedPayload: String
        var fromReboot = false
        var fromSnooze = false
        try {
            notifData = intent.getParcelableExtra("notif_data")!!
            receivedPayload = intent.getStringExtra("payload")!!
            fromReboot = intent.getBooleanExtra("is_from_boot_reciever", false)
            fromSnooze = intent.getBooleanExtra("is_notification_snoozed",false)
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
        }
        try {
            val trid = notifData.mTrid
            val scheduledDate= notifData.mScheduledDate
            val collapse = notifData.mCollapse

            // Only notifications with a non-empty trid and a scheduled date get an alarm, but
            // delivery tracking below still runs for the rest.
            if (trid.isNotEmpty() && scheduledDate != null) {
                // With a non-empty collapse key the notification id is the request code; with a
                // null or empty key, the database row id for the trid is used instead.
                var idKey = getIdKeyForAlarm(collapse, notifData.notificationId, notifData.mTrid)
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // A request code of zero or less skips alarm setup entirely.
                if(idKey > 0){
                    val notifIntent = Intent(this, SMTScheduledPNReceiver::class.java)
                    notifIntent.putExtra("notification_data", receivedPayload)
                    notifIntent.putExtra("source_type", notifData.mSourceType)
                    notifIntent.putExtra("is_snoozed_notification",fromSnooze)
                    var pendingIntent: PendingIntent
                    // PendingIntent matching ignores extras, so a bare intent to the same receiver
                    // with the same request code finds an alarm armed earlier for this key.
                    if (getAlarmPendingIntent(idKey, PendingIntent.FLAG_NO_CREATE) != null) {
                        SMTLogger.d("MCOLLAPSE 3", "ALARM CANCEL" + notifData.mTitle)

                        getAlarmPendingIntent(idKey, PendingIntent.FLAG_CANCEL_CURRENT)?.let { alarmManager.cancel(it) }

                        cleanMediaFiles(trid, collapse)
                        removeCollapseEntry(trid, collapse)

                        // FLAG_UPDATE_CURRENT swaps the new payload and snooze flag into the
                        // extras of the reused PendingIntent.
                        pendingIntent = PendingIntent.getBroadcast(this, idKey, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                    } else {

                        SMTLogger.d("ALARM FRESH", "CREATED PENDING INTENT")
                        pendingIntent = PendingIntent.getBroadcast(this, idKey, notifIntent, 0)
                    }

                    // A malformed date throws here; the outer catch logs it, and the delivery
                    // tracking below is skipped as well.
                    val date = parseScheduledDate(scheduledDate)

                    // On Android M and later setExact fires at the given time; on older versions
                    // plain set is used, which the system may batch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        SMTLogger.d("ALARM FRESH", notifData.mTitle + " =====> " + date.time)
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
                    }
                }
            }



            // Re-arming after boot or snooze doesn't report delivery again or restart WorkManager.
            if (!fromReboot && !fromSnooze) {
                EventTracker.getInstance(this).trackNotificationDelivered(notifData.mTrid, receivedPayload, notifData.mSourceType,
                        notifData)

                WorkManagerHelper.getInstance().startWork(this)
            }
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
        }

    }

    /**
     * Example: collapse "promo" with notificationId 7 gives 7; collapse "" or null gives
     * getNotificationRowId(trid).
     */
    private fun getIdKeyForAlarm(collapse: String?, notificationId: Int, trid: String): Int {

        var idKey = notificationId
        if (collapse != null) {
            if (collapse.isEmpty()) {
                // get ID entry from table using tr id because it has no collapse key
                idKey = DbManager.getInstance(WeakReference<Context>(this)).getNotificationRowId(trid)
            }
        } else {
            // get ID entry from table using tr id because it has no collapse key
            idKey = DbManager.getInstance(WeakReference<Context>(this)).getNotificationRowId(trid)
        }
        return idKey
    }

    /**
     * The pattern has no zone field, so the string is read as UTC and the resulting millis don't
     * depend on the device time zone.
     */
    private fun parseScheduledDate(scheduledTimePN: String): Date {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return simpleDateFormat.parse(scheduledTimePN)
    }

    /**
     * Carousel types delete each carousel item's local file, while audio, GIF and big-image types
     * delete their single file. Other types, and a null or empty result, delete nothing.
     */
    private fun cleanMediaFiles(trid: String, collapse: String?) {
        val notifications = DbManager.getInstance(WeakReference<Context>(this)).getScheduledNotificationsFor(trid, collapse)
        if (notifications != null && notifications.size > 0)
            for (notification in notifications) {
                val notificationTypeKey = notification.notificationData.mNotificationType
                if (notificationTypeKey == NotificationType.CAROUSEL_PORTRAIT.type || notificationTypeKey == NotificationType.CAROUSEL_LANDSCAPE.type) {
                    val carouselPNList = notification.notificationData.mCarouselList
                    if (carouselPNList != null) {
                        for (pn in carouselPNList) {
                            val media = pn.mMediaLocalPath
                            if (media != null) {
                                SMTLogger.d("CAROUSEL PATH ", media)
                                NotificationUtils.deleteMediaFile(media)
                            }
                        }
                    }
                } else {
                    val mediaLocalPath = notification.notificationData.mMediaLocalPath

                    if (notificationTypeKey == NotificationType.AUDIO.type ||
                            notificationTypeKey == NotificationType.GIF.type ||
                            notificationTypeKey == NotificationType.BIG_IMAGE.type) {

                        if (mediaLocalPath != null) {

                            SMTLogger.d("GIF_AUDIO_IMG ", mediaLocalPath)

                            NotificationUtils.deleteMediaFile(mediaLocalPath)
                        }
                    }
                }
            }
    }

    /**
     * Only a non-empty collapse key triggers updateCollapseKey; a null or empty key leaves the
     * database untouched.
     */
    private fun removeCollapseEntry(trId: String, collapse: String?) {
        if (collapse != null) {
            if (collapse.isNotEmpty()) {
                DbManager.getInstance(WeakReference<Context>(applicationContext)).updateCollapseKey(trId, collapse)
            }
        }
    }

    /**
     * Builds the same intent shape used for scheduling, so FLAG_NO_CREATE returns null when no
     * alarm for idKey exists, and FLAG_CANCEL_CURRENT cancels the old PendingIntent and returns a
     * new one.
     */
    fun getAlarmPendingIntent(idKey: Int, flag: Int): PendingIntent? {
        var intent = Intent(this , SMTScheduledPNReceiver::class.java)
        return PendingIntent.getBroadcast(this, idKey, intent, flag)
    }
}
