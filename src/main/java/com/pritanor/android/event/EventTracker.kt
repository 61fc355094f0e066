/*
 * Turns notification, inbox and custom events into JSON payloads and passes each one to
 * DbManager.saveInAppEvent. Every track method except trackEvent goes through recordEvent, which
 * takes the name from EventNames and uses the push or inbox type. trackEvent takes the name and
 * source from the caller and nests its map under payload. getInstance creates one shared instance
 * lazily.
 */
package com.pritanor.android.event

import android.content.Context
import com.pritanor.android.database.DbManager
import com.pritanor.android.notification.models.SMTNotificationData
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Records the SDK's events in its database: one row per event with the event id, its name, a JSON
 * payload of the call's arguments and the event type (push notification, app inbox or the given
 * source). The table stamps the time.
 */
internal class EventTracker private constructor(context: Context) {

    /**
     * The application context is kept when there is one, so the singleton does not hold an
     * Activity. This weak reference is handed to every DbManager call.
     */
    private val contextRef = WeakReference(context.applicationContext ?: context)
    private val pushNotificationType = "push_notification"
    private val appInboxType = "app_inbox"

    fun trackNotificationDelivered(trid: String, payload: String, source: Int, data: SMTNotificationData) {
        recordEvent(EventNames.NOTIFICATION_DELIVERED, deliveryPayload(trid, payload, source, data), pushNotificationType)
    }

    /**
     * Shares deliveryPayload with trackNotificationDelivered; only the event id differs, 15
     * instead of 12.
     */
    fun trackScheduledNotificationDelivered(trid: String, payload: String, source: Int, data: SMTNotificationData) {
        recordEvent(
            EventNames.SCHEDULED_NOTIFICATION_DELIVERED,
            deliveryPayload(trid, payload, source, data),
            pushNotificationType
        )
    }

    /**
     * The attributes map becomes a nested JSON object, not a string, so the stored payload keeps
     * its structure.
     */
    fun trackNotificationClicked(
        trid: String,
        pnMeta: String,
        deepLink: String,
        source: Int,
        attributes: Map<String, Any>,
        isScheduledPN: Int
    ) {
        val json = JSONObject()
        json.put("trid", trid)
        json.put("pnMeta", pnMeta)
        json.put("deepLink", deepLink)
        json.put("source", source)
        json.put("attributes", JSONObject(attributes))
        json.put("isScheduledPN", isScheduledPN)
        recordEvent(EventNames.NOTIFICATION_CLICKED, json, pushNotificationType)
    }

    fun trackNotificationDismissed(trid: String, pnMeta: String, source: Int, isScheduledPN: Int) {
        val json = JSONObject()
        json.put("trid", trid)
        json.put("pnMeta", pnMeta)
        json.put("source", source)
        json.put("isScheduledPN", isScheduledPN)
        recordEvent(EventNames.NOTIFICATION_DISMISSED, json, pushNotificationType)
    }

    /**
     * Skips recordEvent. The caller supplies the name, and the source string is used both inside
     * the JSON and as the row's event type.
     */
    fun trackEvent(eventId: Int, eventName: String, payload: Map<String, Any>, source: String) {
        val json = JSONObject()
        json.put("payload", JSONObject(payload))
        json.put("source", source)
        DbManager.getInstance(contextRef).saveInAppEvent(eventId, eventName, json.toString(), source)
    }

    /**
     * status: 1 delivered, 2 viewed, 3 clicked, 4 dismissed; any other code is recorded and stored
     * as delivered, as the inbox table does.
     */
    fun trackInboxEvent(trid: String, deepLink: String?, status: Int) {
        // Example: status 3 maps to id 23, inbox_clicked, while status 0 or 7 maps to 21,
        // inbox_delivered. The raw status is still written into the payload.
        val eventId = when (status) {
            2 -> EventNames.INBOX_VIEWED
            3 -> EventNames.INBOX_CLICKED
            4 -> EventNames.INBOX_DISMISSED
            else -> EventNames.INBOX_DELIVERED
        }
        val json = JSONObject()
        json.put("trid", trid)
        // JSONObject.put removes a key given a null value, so JSONObject.NULL keeps deepLink
        // present as an explicit null.
        json.put("deepLink", deepLink ?: JSONObject.NULL)
        json.put("status", status)
        recordEvent(eventId, json, appInboxType)
        DbManager.getInstance(contextRef).markInboxStatus(trid, status)
    }

    private fun deliveryPayload(trid: String, payload: String, source: Int, data: SMTNotificationData): JSONObject {
        val json = JSONObject()
        json.put("trid", trid)
        json.put("payload", payload)
        json.put("source", source)
        json.put("pnMeta", data.mPNMeta)
        json.put("isScheduledPN", data.mIsScheduledPN)
        return json
    }

    private fun recordEvent(eventId: Int, payload: JSONObject, eventType: String) {
        DbManager.getInstance(contextRef)
            .saveInAppEvent(eventId, EventNames.getEventName(eventId), payload.toString(), eventType)
    }

    companion object {
        @Volatile
        private var INSTANCE: EventTracker? = null

        fun getInstance(context: Context): EventTracker {
            // Double-checked locking on the volatile INSTANCE. The first caller's context is the
            // one kept; contexts from later calls are ignored.
            return INSTANCE ?: synchronized(EventTracker::class.java) {
                INSTANCE ?: EventTracker(context).also { INSTANCE = it }
            }
        }
    }
}
