/*
 * Carries out the action a user picks from a notification button. handleAction reads the button
 * parcel and deep link from the broadcast extras into fields. It then routes on the button's type
 * code to one handler, and the handlers read those fields, so they only work after handleAction
 * has set them. Each handler combines the same pieces in its own order: cancelling the
 * notification, reporting to EventTracker, broadcasting the clicked action to the app, and opening
 * the deep link. Snooze instead stores the notification and hands it to the alarm service to show
 * again later.
 */
package com.pritanor.android.notification

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.pritanor.android.database.DbManager
import com.pritanor.android.event.EventNames
import com.pritanor.android.event.EventTracker
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class NotificationActionHandler(private val context: Context) {
    /**
     * Deep link of the tapped button; it stays empty when the extras carry none.
     */
    private var deepLinkPath: String = ""
    private var actionButtonData: SMTActionButtonData? = null
    private var notificationActions: NotificationActions? = NotificationActions()

    /**
     * Nothing happens unless the extras hold both a notification parcel and a button whose type
     * matches one of the ActionButtonType codes.
     */
    fun handleAction(intent: Intent, extras: Bundle) {

        actionButtonData = extras.getParcelable("notificationActionButtonParcel") as SMTActionButtonData?

        if (extras.containsKey("actionDeeplink")) {
            deepLinkPath = extras.get("actionDeeplink") as String
        }

        // A missing button parcel gives 0, which matches no ActionButtonType value, so no branch
        // below runs.
        val type = actionButtonData?.actionType ?: 0

        if (extras.containsKey("notificationParcel")) {
            val smtNotificationData = extras.get("notificationParcel") as SMTNotificationData?

            smtNotificationData?.let {
                if (type == ActionButtonType.COPY.value) {
                    handleCopy(it, extras)
                } else if (type == ActionButtonType.REPLY.value) {
                    handleReply(intent, it, extras)
                } else if (type == ActionButtonType.SNOOZE.value) {
                    handleSnooze(it, extras)
                } else if (type == ActionButtonType.DISMISS.value) {
                    handleDismiss(it, extras)
                } else if (type == ActionButtonType.NORMAL.value) {
                    handleNormal(it, extras)
                }
            }
        }
    }


    /**
     * Removes the notification, then reports it both through the clicked broadcast and as a
     * dismissal to the tracker, without opening any deep link.
     */
    private fun handleDismiss(data: SMTNotificationData, bundle: Bundle) {
        notificationActions?.cancelNotificationById(context, data.notificationId)
        bundle.putString("type", data.mNotificationType)
        notificationActions?.onNotificationReceived(context, bundle, "com.smartech.EVENT_PN_CLICKED")
        EventTracker.getInstance(context).trackNotificationDismissed(data.mTrid, data.mPNMeta, data.mSource, data.mIsScheduledPN)
    }

    private fun handleCopy(data: SMTNotificationData, bundle: Bundle) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A button without copy text puts an empty string on the clipboard.
        val clip = ClipData.newPlainText("ctxt", actionButtonData?.copyTxt ?: "")
        cm.setPrimaryClip(clip)

        // Only openApp equal to 1 goes on to the same click path as handleNormal; any other value
        // stops after the copy.
        if ((actionButtonData?.openApp ?: 0) == 1) {
            EventTracker.getInstance(context).trackNotificationClicked(data.mTrid, data.mPNMeta, deepLinkPath, data.mSource, data.mSmtAttributePayload ?: HashMap(), data.mIsScheduledPN)
            notificationActions?.cancelStickyAwareNotification(context, data.notificationId, bundle)
            bundle.putString("type", data.mNotificationType)
            notificationActions?.onNotificationReceived(context, bundle, "com.smartech.EVENT_PN_CLICKED")
            NotificationUtils.handleDeepLink(context, deepLinkPath, data.mCustomPayload)
        }
    }

    /**
     * Plain button: records a click, clears the notification through
     * cancelStickyAwareNotification, tells the app, then opens the button's deep link with the
     * custom payload.
     */
    private fun handleNormal(data: SMTNotificationData, bundle: Bundle) {
        EventTracker.getInstance(context).trackNotificationClicked(data.mTrid, data.mPNMeta, deepLinkPath, data.mSource, data.mSmtAttributePayload ?: HashMap(), data.mIsScheduledPN)
        notificationActions?.cancelStickyAwareNotification(context, data.notificationId, bundle)
        bundle.putString("type", data.mNotificationType)
        notificationActions?.onNotificationReceived(context, bundle, "com.smartech.EVENT_PN_CLICKED")
        NotificationUtils.handleDeepLink(context, deepLinkPath, data.mCustomPayload)
    }

    private fun handleReply(intent: Intent, data: SMTNotificationData, bundle: Bundle) {
        val results = RemoteInput.getResultsFromIntent(intent)
        // With no RemoteInput results the reply is null, and the string templates below turn it
        // into the text "null".
        val reply = results?.getCharSequence("key_text_reply")

        val openApp = actionButtonData?.openApp ?: 0
        val replyTitle = actionButtonData?.replyResponse ?: ""
        // The same data is reused to show a title-only notification titled with the button's reply
        // response, with sticky turned off so it can be cleared.
        data.mTitle = replyTitle
        data.mStickyEnabled = false
        TitleOnlyNotificationHandler().showTitleOnlyNotification(context, data)
        EventTracker.getInstance(context).trackNotificationClicked(data.mTrid, data.mPNMeta, deepLinkPath, data.mSource, data.mSmtAttributePayload ?: HashMap(), data.mIsScheduledPN)

        val extraMap = HashMap<String, Any>()
        extraMap["pnReply"] = "$reply"
        extraMap["trid"] = data.mTrid
        // The reply event carries the reply text and the trid, with "system" as the source.
        EventTracker.getInstance(context).trackEvent(EventNames.NOTIFICATION_REPLY, EventNames.getEventName(EventNames.NOTIFICATION_REPLY), extraMap, "system")
        // The reply text is passed on to the app through the deep link
        val deepLinkPathWithQuery = Uri.parse(deepLinkPath).buildUpon().appendQueryParameter("pnReply", "$reply").build().toString()
        if (openApp == 1) {
            bundle.putString("type", data.mNotificationType)
            notificationActions?.onNotificationReceived(context, bundle, "com.smartech.EVENT_PN_CLICKED")
            NotificationUtils.handleDeepLink(context, deepLinkPathWithQuery, data.mCustomPayload)
        }
    }

    private fun handleSnooze(data: SMTNotificationData, bundle: Bundle) {
        // The scheduled time is formatted in UTC with no zone suffix; for example, a 300 second
        // interval at 10:00:00 UTC gives a value ending in T10:05:00.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val date = Date()
        // The interval is in seconds and falls back to 1000 seconds when there is no button data.
        val snoozeInterval = actionButtonData?.snoozeInterval ?: 1000
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, snoozeInterval)
        val scheduledDate = sdf.format(calendar.time)
        if (bundle.get("notificationParcel") != null) {
            val jsonPayload = data.mPayload ?: ""
            // A null payload becomes an empty string, which JSONObject rejects with a
            // JSONException that is not caught here.
            val jsonObj = JSONObject(jsonPayload)
            jsonObj.put("sourceType", data.mSourceType)
            jsonObj.put("is_schedule_pn", 1)
            jsonObj.put("is_snoozed_pn", 1)

            // The snoozed notification is rescheduled to show again after the interval
            data.mScheduledDate = scheduledDate
            // mTtl is set to the same timestamp as the scheduled date.
            data.mTtl = scheduledDate

            // The scheduled date was assigned just above, so the non-null assertion holds.
            DbManager.getInstance(WeakReference(context)).saveScheduledNotification(data.mTrid, data.mScheduledDate!!, "s")
            NotificationRecordManager().dispatchToAlarmService(context, jsonObj.toString(), data, false, true)
            // The current notification is removed only after the rescheduled copy has been saved
            // and dispatched.
            notificationActions?.cancelNotificationById(context, data.notificationId)
        }
    }


}
