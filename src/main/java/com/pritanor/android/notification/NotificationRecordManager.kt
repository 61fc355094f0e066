/*
 * Takes pushes delivered as JSON strings, stores them and hands them to SMTAlarmService for timed
 * display. scheduleNotifications stamps each entry with its source type and a scheduled flag,
 * parses it, and skips entries whose trid is already stored. For the rest, processNotification
 * downloads the media when the scheduled time is before the ttl; both outcomes go to
 * updateMediaPayload, which writes local media paths and status back into the smtPayload JSON,
 * then prepareNotification and scheduleNotification save the record with status "s" and enqueue
 * it. restoreScheduledNotifications re-enqueues stored records that are still before their ttl,
 * flagged as coming from boot. All times are parsed as UTC.
 */
package com.pritanor.android.notification

import android.content.Context
import android.content.Intent
import com.pritanor.android.database.DbManager
import com.pritanor.android.download.MediaDownloader
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTCarouselItemData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.notification.services.SMTAlarmService
import com.pritanor.android.utility.NotificationUtils
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class NotificationRecordManager {
    private val className: String = NotificationRecordManager::class.java.name

    /**
     * Locks on this instance, so concurrent calls on the same manager run one after another; with
     * the 800 ms pause per entry, a list of 5 entries holds the lock for at least 4 seconds.
     */
    @Synchronized
    fun scheduleNotifications(context: Context, notificationList: ArrayList<String>?, sourceType:Int, isFromBootReceiver: Boolean) {
        try {
            if (notificationList.isNullOrEmpty())
                return

            val dbManager = DbManager.getInstance(WeakReference(context))

            notificationList.forEach {
                // An entry that is not JSON is logged and skipped; the next entries go on.
                var jsonObj = try { JSONObject(it) } catch (e: Exception) { SMTLogger.e(className, e.message.toString()); return@forEach }
                // Both fields are added before parsing, so the parsed data and the stored payload
                // both carry them.
                jsonObj.put("sourceType", sourceType)
                jsonObj.put("is_schedule_pn", 1)
                val jsonNotifData = jsonObj.toString()
                val notificationData = parseNotificationData(jsonNotifData,sourceType)
                /*
                Checks for the notification record in database, if
                it matches then the notification is not shown.
                 */
                if (notificationData?.mTrid != null && !dbManager.isNotificationStored(
                        notificationData.mTrid, sourceType
                    ))
                    processNotification(context, jsonObj.toString(), notificationData, isFromBootReceiver)

                // The pause runs after every parsed entry, including the ones that were skipped.
                Thread.sleep(800)
            }

        } catch (e: Exception) {
            // Any other exception stops the remaining items in the list.
            SMTLogger.e(className, e.message.toString())
        }

    }

    fun parseNotificationData(notifData: String, sourceType: Int): SMTNotificationData? {
        return NotificationParser().parseNotification(notifData, sourceType)
    }

    private fun processNotification(
        context: Context,
        jsonPayload: String,
        notifData: SMTNotificationData?,
        isFromBootReceiver: Boolean
    ) {
        try {
            // Null data does nothing; a push whose ttl is not after its scheduled time is dropped
            // without being stored.
            notifData?.let {
                if (isScheduledBeforeTtl(it)) {
                    val downloader = MediaDownloader()
                    // Success and failure continue the same way, so a failed download is still
                    // scheduled, with whatever media fields the downloader set.
                    downloader.download(context,it,object : MediaDownloader.DownloadCallback{
                        override fun onSuccess(notification: SMTNotificationData) {
                            updateMediaPayload(context, jsonPayload, notification, isFromBootReceiver)
                        }

                        override fun onFailure(notification: SMTNotificationData) {
                            updateMediaPayload(context, jsonPayload, notification, isFromBootReceiver)
                        }

                    })
                }
            }
        } catch (e: Exception) {
            SMTLogger.e(className, e.message.toString())
        }
    }

    @Synchronized
    private fun prepareNotification(
        context: Context,
        notifData: SMTNotificationData,
        jsonPayload: JSONObject,
        isFromBootReceiver: Boolean
    ) {
        /*
        Generate new notification id if the Payload Contains collapse Id
         */
        if (!notifData.mCollapse.isNullOrEmpty()) {
            // A payload with a collapse key gets an id derived from that key instead of the one it
            // carried.
            notifData.notificationId = NotificationUtils.generateNotificationId(context,
                notifData.mCollapse!!)
        }

        val jsonNotifPayload = jsonPayload.toString()
        /*
        Based on the scheduled Time, we would be showing the notification
         */
        scheduleNotification(context, jsonNotifPayload, notifData, isFromBootReceiver)
    }

    @Synchronized
    private fun scheduleNotification(
        context: Context,
        jsonPayload: String,
        notifData: SMTNotificationData,
        isFromBootReceiver: Boolean
    ) {
        // Both dates are required; without either one, nothing is saved or enqueued.
        if (notifData.mScheduledDate == null || notifData.mTtl == null) {
            //In case if the scheduled date or ttl is null. we do nothing
            return
        }

        val dbManager = DbManager.getInstance(WeakReference(context))
        // The status is set before saving, so the stored record starts as "s";
        // updateScheduledStatus changes it later by trid.
        notifData.mScheduledPNStatus = "s"
        dbManager.saveNotification(notifData.mTrid, jsonPayload, notifData.mSourceType, notifData)
        // The record is saved before it is enqueued, so restoreScheduledNotifications can find it
        // again after a reboot.
        dispatchToAlarmService(context, jsonPayload, notifData, isFromBootReceiver)
    }

    fun updateMediaPayload(
        context: Context,
        jsonPayload: String,
        notifData: SMTNotificationData,
        isFromBootReceiver: Boolean
    ) {
        // The payload is reparsed, so these edits change only this copy, which is then passed on
        // to be saved.
        var jsonObj: JSONObject = JSONObject(jsonPayload)
        var smtPayload: JSONObject
        if (notifData.mNotificationType.equals(NotificationType.CAROUSEL_PORTRAIT.type)
            || notifData.mNotificationType.equals(NotificationType.CAROUSEL_LANDSCAPE.type)) {

            val array = JSONArray()
            val carouselList = notifData.mCarouselList
            if (carouselList != null) {
                for (carouselItem: SMTCarouselItemData in carouselList) {
                    val jsonObject = JSONObject()
                    jsonObject.put("id", carouselItem.id)
                    jsonObject.put("imgDeeplink", carouselItem.imgDeeplink)
                    jsonObject.put("imgMsg", carouselItem.imgMsg)
                    jsonObject.put("imgTitle", carouselItem.imgTitle)
                    jsonObject.put("imgUrl", carouselItem.imgUrl)
                    jsonObject.put("mDownloadStatus", carouselItem.mDownloadStatus)
                    jsonObject.put("mediaLocalPath", carouselItem.mMediaLocalPath)
                    array.put(jsonObject)
                }
            }
            // The carousel is replaced only when smtPayload already has a carousel key; otherwise
            // the stored JSON keeps its original items.
            if (jsonObj.has("smtPayload")) {
                smtPayload = jsonObj.getJSONObject("smtPayload")
                if (smtPayload.has("carousel")) {
                    smtPayload.remove("carousel")
                    smtPayload.put("carousel", array);
                }
            }

        } else if (notifData.mNotificationType.equals(NotificationType.BIG_IMAGE.type)
            || notifData.mNotificationType.equals(NotificationType.AUDIO.type)
            || notifData.mNotificationType.equals(NotificationType.GIF.type)) {

            if (jsonObj.has("smtPayload")) {
                smtPayload = jsonObj.getJSONObject("smtPayload")
                // With org.json, putting a null value removes the key, so a missing local path
                // leaves no mediaLocalPath in the stored payload.
                smtPayload.put("mediaLocalPath",notifData.mMediaLocalPath)
                smtPayload.put("mDownloadStatus",notifData.mDownloadStatus)
            }
        }

        prepareNotification(context, notifData, jsonObj, isFromBootReceiver)
    }

    fun dispatchToAlarmService(
        context: Context,
        jsonPayload: String,
        notifData: SMTNotificationData,
        isFromBootReceiver: Boolean,
        isSnoozed : Boolean = false
    ) {
        val intent = Intent()
        intent.putExtra("notif_data", notifData)
        intent.putExtra("payload", jsonPayload)
        // The service side must read this exact key spelling.
        intent.putExtra("is_from_boot_reciever", isFromBootReceiver)
        intent.putExtra("is_notification_snoozed", isSnoozed)
        SMTAlarmService.enqueue(context, intent)
    }

    private fun parseScheduledDate(scheduledTimePN: String): Date {
        // The pattern has no zone, so parsing in UTC lets the scheduled and ttl strings be
        // compared as the same kind of instant; text after the seconds is ignored, and an
        // unparseable string throws ParseException.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.parse(scheduledTimePN)
    }

    private fun isScheduledBeforeTtl(notifData: SMTNotificationData) : Boolean {
        val scheduledDate = notifData.mScheduledDate
        val ttlDate = notifData.mTtl
        // The check is strictly before: a push scheduled at the same second as its ttl counts as
        // expired.
        return scheduledDate != null && ttlDate != null && parseScheduledDate(scheduledDate)
            .before(parseScheduledDate(ttlDate))
    }

    /*
    //This method is getting called for expiry check of scheduled PNs after device reboot
     */
    fun restoreScheduledNotifications(context: Context) {
        try {
            val dbManager = DbManager.getInstance(WeakReference(context))
            // If the database returns null, there is nothing to restore.
            val notificationRecords = dbManager.getScheduledNotifications() ?: return

            notificationRecords.forEach { record ->
                //Filter out expired Payload; a row that cannot be read is logged and skipped
                val beforeTtl = try { isScheduledBeforeTtl(record.notificationData) } catch (e: Exception) {
                    SMTLogger.e(className, e.message.toString())
                    return@forEach
                }
                if (beforeTtl) {
                    // Restored records are always enqueued as coming from boot, whatever the
                    // original call passed.
                    dispatchToAlarmService(context, record.payload, record.notificationData, true)
                } else {
                    SMTLogger.d(className, "Scheduled Notification has been Expired")
                }
            }
        } catch (e: Exception) {
            SMTLogger.e(className, e.message.toString())
        }
    }

    /**
     * The status string is passed through unchecked, and any database error is only logged.
     */
    fun updateScheduledStatus(context: Context, mTrid : String, status : String) {
        try {
            val dbManager = DbManager.getInstance(WeakReference(context))
            dbManager.updateScheduledStatus(mTrid,status)
        } catch (e: Exception) {
            SMTLogger.e(className, e.message.toString())
        }
    }

}
