/*
 * Polls a push-amplification endpoint from WorkManager and turns the reply into notifications that
 * are shown, stored or scheduled. doWork checks the enabled flag and sends a GET whose path
 * carries the guid and the last request time. A successful reply goes to handleResponse, which
 * saves the returned enabled flag and interval. Only when notifications are allowed and the user
 * is opted in does it advance the request time, process the immediate payloads and schedule the
 * sorted scheduled ones.
 */
package com.pritanor.android.workmgr

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pritanor.android.Smartech
import com.pritanor.android.database.DbManager
import com.pritanor.android.event.EventInfo
import com.pritanor.android.event.EventTracker
import com.pritanor.android.preference.PreferenceManager
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.HttpMethod
import com.pritanor.android.network.ApiClient
import com.pritanor.android.network.models.ApiRequest
import com.pritanor.android.network.models.ApiResponse
import com.pritanor.android.network.models.PushAmpResponse
import com.pritanor.android.notification.NotificationDisplayer
import com.pritanor.android.notification.NotificationFactory
import com.pritanor.android.notification.NotificationParser
import com.pritanor.android.notification.NotificationRecordManager
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Comparator
import java.util.HashSet
import java.util.concurrent.TimeUnit

internal class SMTPushAmpWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    private val logTag: String = SMTPushAmpWorker::class.java.simpleName

    override fun onStopped() {
        super.onStopped()
        SMTLogger.v(logTag, "PushAmp worker is stopped.")
    }

    override fun doWork(): Result {
        val isPaEnabled = WorkManagerHelper.getInstance().isPushAmpEnabled(applicationContext)

        // When push amplification is off, the periodic work is cancelled and failure is returned
        // before any request is made.
        if (!isPaEnabled) {
            SMTLogger.i(logTag, "Pushamp is disabled : $isPaEnabled")
            WorkManagerHelper.getInstance().cancelPushAmp(applicationContext)
            return Result.failure()
        }

        SMTLogger.v(logTag, "PushAmp is running")
        val paResponse = requestPushAmp(applicationContext)

        // If the work was stopped during the request, the reply is dropped and success is
        // returned. A null or unsuccessful reply returns failure.
        if (!this.isStopped) {
            return when (paResponse?.isSuccess == true) {
                true -> {
                    handleResponse(this.applicationContext, paResponse)
                    Result.success()
                }

                false -> Result.failure()
            }
        }
        return Result.success()
    }

    private fun requestPushAmp(context: Context): ApiResponse? {
        val apiRequest = ApiRequest.Builder().setHttpMethod(HttpMethod.GET)
            .setBaseUrl(
                PreferenceManager.getInstance(context, null).getString(
                    "SMT_BASE_URL_PUSHAMP"
                )
            ).setEndPoint(buildRequestPath(context))
            .setApiType(ApiRequest.ApiType.PUSH_AMPLIFICATION)

        return ApiClient(apiRequest.build()).execute()
    }

    private fun buildRequestPath(context: Context): String {
        // With no stored request time, the current epoch seconds are sent instead, as on a first
        // poll. The stored value changes only in handleResponse, so each later poll sends the time
        // of the last handled poll.
        val paRequestTime = PreferenceManager.getInstance(context, null).getString(
            "smt_pa_request_time",
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toString()
        )
        val guid = PreferenceManager.getInstance(context, null).getString("smt_guid")
        val eventInfo = EventInfo(context)
        return "app/v1/pushamp?${eventInfo.queryString}&guid=$guid&requestTime=$paRequestTime&osName=android&appBundleId=${eventInfo.bundleId}"
    }

    private fun handleResponse(context: Context, response: ApiResponse?) {
        val preference = PreferenceManager.getInstance(context, null)

        // The caller must pass a PushAmpResponse. Any other type makes this cast throw.
        response as PushAmpResponse

        SMTLogger.i(logTag, "PushAmp: " + response.data)

        if (response.data?.paEnabled == false) {
            WorkManagerHelper.getInstance().cancelPushAmp(context)
        }

        // Missing fields fall back to enabled and an interval of 15. Both are saved even when the
        // notification checks below fail.
        preference.setBoolean("paEnabled", response.data?.paEnabled ?: true)
        preference.setInt("paInterval", response.data?.paInterval ?: 15)
        val isNotificationEnabled = NotificationUtils.isNotificationEnabled(context)
        val isPushOptedIn = preference.getBoolean("opt_in_out_pn", true)
        // A stored value of 1 makes processNotifications hand every payload that has a trid to the
        // app's notification listener.
        val listenerStatus = preference.getInt("is_notification_listener_enabled", 0)
        if (isNotificationEnabled && isPushOptedIn) {
            // The request time moves forward only on this path. With notifications off or opted
            // out, the next poll sends the older time again.
            PreferenceManager.getInstance(context, null).setString(
                "smt_pa_request_time",
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toString()
            )
            val pushAmpNotificationList: ArrayList<String> = response.data?.notifications ?: ArrayList()
            if (pushAmpNotificationList.isNotEmpty()) {
                processNotifications(context, pushAmpNotificationList,listenerStatus)
            }
            // Scheduling errors are logged, not rethrown, so doWork still returns success.
            try {
                val list: ArrayList<String>? = response.data?.scheduledNotifications
                if (list != null && list.isNotEmpty()) {
                    // Sorts the list in place by published timestamp, oldest first, before the
                    // payloads are scheduled as type 3.
                    Collections.sort(list, TimestampComparator())
                    NotificationRecordManager().scheduleNotifications(context, list, 3,false)
                }
            } catch (e: Exception) {
                SMTLogger.e(logTag, e.message.toString())
            }
        }
    }

    /**
     * Orders raw payload strings by the date parsed from their published timestamp. Each
     * comparison parses both payloads again. A null string throws. If a parsed date is null,
     * compareValues puts it before any date.
     */
    class TimestampComparator : Comparator<String?> {

        private val notificationParser : NotificationParser = NotificationParser()

        override fun compare(str1: String?, str2: String?): Int {
            return compareTimestamps(str1, str2)
        }

        private fun compareTimestamps(str1: String?, str2: String?): Int {
            val smtNotificationData1 = notificationParser.parseNotification(str1!!, 3)
            val smtNotificationData2 = notificationParser.parseNotification(str2!!, 3)

            val date1 = NotificationUtils.parseDate(smtNotificationData1?.mPublishedTimeStamp)
            val date2 = NotificationUtils.parseDate(smtNotificationData2?.mPublishedTimeStamp)

            return compareValues(date1, date2)
        }

    }

    /**
     * Handles immediate payloads in list order and saves the ones that can be collapsed. Those are
     * shown in one pass at the end, keyed by the collapse keys collected in this call.
     */
    private fun processNotifications(
        context: Context,
        pushAmpNotificationList: ArrayList<String>,
        listenerStatus: Int
    ) {
        val parser = NotificationParser()
        val dbManager = DbManager.getInstance(WeakReference(context))
        val collapseKeys: HashSet<String> = HashSet()

        for(payload in pushAmpNotificationList) {

            val notificationData: SMTNotificationData? = parser.parseNotification(payload, 3)
            // A payload with no trid is skipped entirely: nothing is stored, sent to the listener
            // or tracked.
            if (notificationData?.mTrid != null) {
                val isAlreadyStored =
                    dbManager.isNotificationStored(
                        notificationData.mTrid,
                        notificationData.mSourceType
                    )
                // The listener is called before the duplicate check, so payloads that are already
                // stored still reach it.
                if (listenerStatus==1) {
                    Smartech.getInstance(WeakReference(context)).smtNotificationListener?.getSmartechNotifications(payload, 3)
                }

                // An already stored notification is skipped; the rest of the list goes on
                if (isAlreadyStored) continue
                val collapseKey = notificationData.mCollapse
                val publishedTimestamp = notificationData.mPublishedTimeStamp
                // For example, collapse key "k" with no timestamp is saved here and shown at once
                // further down. An empty key with a timestamp is saved here and shown through the
                // inner else. A null key is shown through the outer else.
                if (collapseKey.isNullOrEmpty() || publishedTimestamp == null) dbManager.saveNotificationPayload(notificationData.mTrid, payload, 3)

                if(collapseKey != null && publishedTimestamp != null) {
                    // Only a non-empty key with a timestamp goes on to saveNotification. It is not
                    // shown now but waits for the pass at the end.
                    if (collapseKey.isNotEmpty()) {

                        // The id comes from the collapse key and is stored with the payload before
                        // display.
                        notificationData.notificationId =
                            NotificationUtils.generateNotificationId(context, collapseKey)
                        dbManager.saveNotification(
                            notificationData.mTrid,
                            payload,
                            3,
                        notificationData
                        )

                        collapseKeys.add(collapseKey)
                    } else {
                        NotificationDisplayer(NotificationFactory()).generateNotification(
                            context, payload, 3
                        )
                    }
                } else {
                    NotificationDisplayer(NotificationFactory()).generateNotification(
                        context, payload, 3
                    )
                }

                // Delivery is tracked for every new payload with a trid, whether it was shown now
                // or deferred.
                EventTracker.getInstance(context).trackNotificationDelivered(
                    notificationData.mTrid,
                    payload,
                    3,
                    notificationData
                )
            }
        }

        // Shows stored notifications for all collapse keys seen in this batch, once each, after
        // every payload is saved.
        if(collapseKeys.size>0){
            // Runs only after the loop, so every payload for a key in this batch is saved before
            // display. A null result counts as empty, and a stored record without a payload
            // throws.
            for (notification in dbManager.getNotificationsByCollapse(NotificationUtils.collapseSetToString(collapseKeys)) ?: emptyList<SMTNotificationData>()) {
                NotificationDisplayer(NotificationFactory()).generateNotification(
                    context, notification.mPayload!!, 3
                )
            }
        }
    }

}
