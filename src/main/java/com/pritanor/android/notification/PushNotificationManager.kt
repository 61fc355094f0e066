/*
 * Keeps push-notification state in step across DbManager, preferences and EventTracker. A
 * notification event is parsed first. The first click or first delivery of a trId is written to
 * DbManager and recorded as an event, after which WorkManagerHelper work is started. Token
 * callbacks compare the new token with the one stored for that gateway and rotate the current and
 * old token keys. They then record a generated or updated token event, or park it in preferences
 * while the init call has not yet succeeded. checkPnTokenRefresh re-sends a generated event once
 * enough minutes pass between its calls.
 */
package com.pritanor.android.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pritanor.android.database.DbManager
import com.pritanor.android.event.EventTracker
import com.pritanor.android.event.EventNames
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.preference.PreferenceManager
import com.pritanor.android.tokenkeys.TokenKeys
import com.pritanor.android.utility.NotificationUtils
import com.pritanor.android.utility.GatewaySource
import com.pritanor.android.utility.xiaomi.XiaomiManager
import com.pritanor.android.workmgr.WorkManagerHelper
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Lazily created singleton with no fields of its own. Every method takes a Context, so all lasting
 * state lives in preferences and DbManager.
 */
class PushNotificationManager private constructor() {

    companion object {
        private val logTag = PushNotificationManager::class.java.simpleName
        private var instance: PushNotificationManager? = null

        private fun createInstance(): PushNotificationManager {
            return PushNotificationManager()
        }

        fun getInstance(): PushNotificationManager {
            // Double-checked creation under the class lock, so every caller gets the one shared
            // object.
            return instance ?: synchronized(PushNotificationManager::class.java) {
                instance ?: createInstance().also { instance = it }
            }
        }
    }

    /**
     * Returns "{}" for an empty map or when serialisation throws.
     */
    private fun hashMapToJson(hashMap: HashMap<String, Any>): String {
        var jsonString = JSONObject().toString()
        try {
            if (hashMap.isNotEmpty()) jsonString = JSONObject(hashMap).toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return jsonString
    }

    /**
     * Parses the payload with notificationUniqId and acts once per trId: OPEN records a click,
     * DELIVERY saves the payload and records a delivery, and DISSMISS records nothing.
     * notificationUniqId serves both as the stored payload's id and as the source argument of
     * trackNotificationDelivered.
     */
    fun trackNotificationEvent(
        context: Context,
        notificationPayload: JSONObject,
        notificationUniqId: Int,
        notificationEvent: NotificationEvent
    ) {
        // Serialised once. This same text is parsed, saved in DbManager and placed in the delivery
        // event, so all three match.
        val payloadString = notificationPayload.toString()
        val parsedNotification = NotificationParser().parseNotification(payloadString, notificationUniqId)

        // A payload that parses but is not from Smartech is ignored. A null parse also does
        // nothing, because the mTrid block below is then skipped.
        if (parsedNotification != null && !parsedNotification.isFromSmartech) return

        // All work below is keyed by mTrid, so two payloads with the same trId share one click
        // check and one delivery check.
        parsedNotification?.mTrid?.let { mTrid ->

            when (notificationEvent) {
                NotificationEvent.OPEN -> {
                    // This check reads the isClicked column that the end of this branch sets, so
                    // only the first OPEN per trId is recorded.
                    val isClickedBefore = DbManager.getInstance(WeakReference(context))
                        .isNotificationClicked(
                            mTrid
                        )
                    // A trId already clicked ends here without sending a read event and
                    // without starting the work manager.
                    if (isClickedBefore) {
                        SMTLogger.i(
                            logTag,
                            "Notification read event sent to user for trId : $mTrid"
                        )
                        return
                    }
                    val eventTraker = EventTracker.getInstance(context)
                    // A null deep link is passed as an empty string and null attributes as an
                    // empty map, because trackNotificationClicked takes non-null values.
                    eventTraker.trackNotificationClicked(
                        mTrid,
                        parsedNotification.mPNMeta,
                        parsedNotification.mDeepLinkPath ?: "",
                        parsedNotification.mSource,
                        parsedNotification.mSmtAttributePayload ?: HashMap(),
                        parsedNotification.mIsScheduledPN
                    )
                    // Written after the click event is queued; a later OPEN for this trId then
                    // stops at the check above.
                    DbManager.getInstance(WeakReference(context)).updateBooleanColumn(mTrid, "isClicked", true)
                }

                NotificationEvent.DELIVERY -> {
                    // The stored check takes notificationUniqId as well as trId, the same pair
                    // that is saved below.
                    val alreadyStored = DbManager.getInstance(WeakReference(context))
                        .isNotificationStored(
                            mTrid,
                            notificationUniqId
                        )

                    // When isNotificationStored reports true, the delivery has already been
                    // handled for this trId, so the payload is not saved or queued a second time.
                    // This return also skips startWork.
                    if (alreadyStored) {
                        SMTLogger.i(
                            logTag,
                            "Notification delivery event sent to user for trId : $mTrid"
                        )
                        return
                    }

                    // The payload row is written before the delivery event is recorded, and both
                    // carry the same payloadString.
                    DbManager.getInstance(WeakReference(context)).saveNotificationPayload(
                        mTrid,
                        payloadString,
                        notificationUniqId
                    )
                    EventTracker.getInstance(context)
                        .trackNotificationDelivered(
                            mTrid,
                            payloadString,
                            notificationUniqId,
                            parsedNotification
                        )
                }

                // No record is made, but control still falls through to startWork, as it does for
                // the other two events.
                NotificationEvent.DISSMISS -> {}
            }
            // This is reached only when a trId exists and neither event branch returned early.
            WorkManagerHelper.getInstance().startWork(context)
        }
    }

    /**
     * Builds a one-shot broadcast to SMTPNActionReceiver. Its extras hold the template type under
     * type, one caller-chosen int extra (pushEventKey set to pushEventValue), and the whole
     * notification data as a Parcelable under notificationParcel.
     */
    fun buildPendingIntent(context: Context, smtNotificationData: SMTNotificationData, pushEventKey: String, pushEventValue: Int): PendingIntent {
        val mainIntent = Intent(context, SMTPNActionReceiver::class.java)
        val bundle = Bundle()
        // Throws if mNotificationType is null.
        bundle.putString("type", smtNotificationData.mNotificationType!!)
        bundle.putInt(pushEventKey, pushEventValue)
        bundle.putParcelable("notificationParcel", smtNotificationData)
        mainIntent.putExtras(bundle)

        // FLAG_ONE_SHOT lets this intent fire once. The request code comes from
        // NotificationUtils.
        return PendingIntent.getBroadcast(
            context,
            NotificationUtils.generateNotificationId(),
            mainIntent,
            PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Reads is_notification_listener_enabled from preferences, giving 0 when it was never written.
     */
    fun getNotificationListenerStatus(context: Context): Int {
        return PreferenceManager.getInstance(context, null).getInt(
            "is_notification_listener_enabled",
            0
        )
    }

    /**
     * Locked on this singleton so that concurrent token callbacks cannot interleave the read,
     * compare and write of the token preferences.
     */
    @Synchronized
    fun updatePushToken(context: Context?, pnToken: String?, source: GatewaySource) {

        // Null and empty tokens stop here, before the context is checked, leaving only a log line.
        if (pnToken.isNullOrEmpty()) {
            SMTLogger.i(logTag, "Token is either null or empty.")
            return
        }

        // A null context ends the call with nothing stored, sent or logged.
        if (context != null) {

            // TokenKeys(source) supplies the four per-gateway key names for the old and current
            // tokens written below.
            val tokenKeys = TokenKeys(source)
            val smtPreferenceManager = PreferenceManager.getInstance(context, null)

            // Sources other than XIAOMI compare against the FCM token key.
            val currentToken = when (source.value) {
                GatewaySource.FCM.value -> {
                    smtPreferenceManager.getString(
                        "push_token_current",
                        ""
                    )
                }
                GatewaySource.XIAOMI.value -> {
                    smtPreferenceManager.getString(
                        "xiaomi_token_current",
                        ""
                    )
                }
                else -> {
                    smtPreferenceManager.getString(
                        "push_token_current",
                        ""
                    )
                }
            }

            //Check if both token is same or not
            if (currentToken.isNotEmpty() && (currentToken == pnToken)) {
                SMTLogger.i(logTag, "Current Token and Old Token is same.")
                return
            }

            // Example: stored t1 and new t2 give event 88, with t1 kept as the old token. Nothing
            // stored and new t2 give event 86, with t2 as both the old and the current token.
            val isOldTokenAvailable = currentToken.isNotEmpty()
            val eventType: Int

            // Verify if pushToken or oldPushToken exist
            if (isOldTokenAvailable) {
                eventType = EventNames.PUSH_TOKEN_UPDATED
                smtPreferenceManager.setString(tokenKeys.oldPushTokenPreferenceKeyName, currentToken)

                smtPreferenceManager.setString(
                    tokenKeys.oldTokenPreferenceKeyName,
                    currentToken
                )

            } else {
                // token generated
                eventType = EventNames.PUSH_TOKEN_GENERATED
                // For a first token the old keys hold the new token as well, so pushTokenOld
                // equals pushToken in the event.
                smtPreferenceManager.setString(tokenKeys.oldPushTokenPreferenceKeyName, pnToken)

                smtPreferenceManager.setString(
                    tokenKeys.oldTokenPreferenceKeyName,
                    pnToken
                )
            }

            // Both current-token keys take the new token in either branch, before the event
            // parameters are read back.
            smtPreferenceManager.setString(tokenKeys.currentPushTokenPreferenceKeyName, pnToken)
            smtPreferenceManager.setString(
                tokenKeys.currentTokenPreferenceKeyName,
                pnToken
            )

            val eventParams = HashMap<String, Any>()

            // gwSource carries the same source value that chose the stored token and the parking
            // keys.
            eventParams["gwSource"] = source.value

            // Values are read back from preferences after the writes above. XIAOMI tokens go
            // through transformToken before being sent.
            var newPnToken = smtPreferenceManager.getString(tokenKeys.currentTokenPreferenceKeyName, "")
            var oldPnToken = smtPreferenceManager.getString(tokenKeys.oldTokenPreferenceKeyName, "")

            if (source.value == GatewaySource.XIAOMI.value) {
                oldPnToken = XiaomiManager.transformToken(oldPnToken)
            }
            eventParams["pushTokenOld"] = oldPnToken

            if (source.value == GatewaySource.XIAOMI.value) {
                newPnToken = XiaomiManager.transformToken(newPnToken)
            }

            eventParams["pushToken"] = newPnToken


            // Check if INIT api already fired sucessfully
            if (!smtPreferenceManager.getBoolean("isINITApiCallSuccessful", false)) {
                // Until the init call has succeeded the event is not recorded. Its JSON and id are
                // stored under per-gateway keys instead, and a later token change overwrites them.
                val jsonString = hashMapToJson(eventParams)

                val (eventTypeKey, eventPayloadKey) =
                    if (source.value == GatewaySource.FCM.value) {
                        "smt_fcm_event_type" to "smt_fcm_payload"
                    } else if (source.value == GatewaySource.XIAOMI.value) {
                        "smt_xiaomi_event_type" to "smt_xiaomi_payload"
                    } else {
                        "" to ""
                    }

                // A source that matches neither branch gets empty key names, so this event is
                // neither stored nor recorded.
                if (eventPayloadKey.isNotEmpty()) {
                    smtPreferenceManager.setString(eventPayloadKey, jsonString)
                    smtPreferenceManager.setInt(eventTypeKey, eventType)
                }
            } else {
                // After init has succeeded the event is recorded at once through trackEvent. Its
                // source string, system_push_notification, also becomes the event type.
                EventTracker.getInstance(context).trackEvent(
                    eventType,
                    EventNames.getEventName(eventType),
                    eventParams,
                    "system_push_notification"
                )
            }
            // These log lines read the stored tokens back, before any transformToken, at debug
            // level through SMTLogger.internal.
            SMTLogger.internal(
                logTag,
                "Old Token: " + smtPreferenceManager.getString(tokenKeys.oldTokenPreferenceKeyName, "")
            )
            SMTLogger.internal(
                logTag,
                "New Token: " + smtPreferenceManager.getString(tokenKeys.currentTokenPreferenceKeyName, "")
            )

        }
    }


    /**
     * Compares the minutes since the previous call with the tokenInterval preference (60 when
     * unset). If a token is stored under push_token_current, it records event 86 through
     * trackEvent.
     */
    fun checkPnTokenRefresh(mContext: Context) {
        val manager = PreferenceManager.getInstance(mContext, null)
        // Defaulting to now makes the first call give a diff of 0, so no event is sent.
        val prevTime = manager.getLong(
            "pn_token_timestamp",
            System.currentTimeMillis()
        )
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - prevTime

        // toMinutes truncates: 60 minutes 59 seconds counts as 60, so with the default interval
        // the gap must reach 61 whole minutes.
        val diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff)

        val tokenInterval =
            manager.getInt(
                "tokenInterval",
                60
            )
        // Only push_token_current is checked, and the event's gwSource is always the FCM value.
        val pushToken: String = manager.getString(
            "push_token_current",
            ""
        )
        SMTLogger.internal(
            "PNTokenGenerated",
            "PN token details " + diffMinutes + ' ' + tokenInterval + ' ' + diff + " token:" + pushToken
        )
        // The test is strictly greater. With tokenInterval 60, a gap of 60 minutes sends nothing
        // and 61 minutes sends 86. A clock moved backwards gives a negative diff and no event.
        if (diffMinutes > tokenInterval && pushToken.isNotEmpty()) {
            val eventType: Int = EventNames.PUSH_TOKEN_GENERATED
            val eventProps = HashMap<String, Any>()
            eventProps["gwSource"] = GatewaySource.FCM.value
            // No isINITApiCallSuccessful check is made here, unlike in updatePushToken, so this
            // event is recorded even before the init call has succeeded.
            EventTracker.getInstance(mContext).trackEvent(eventType,
                    EventNames.getEventName(eventType),
                    eventProps,
                    "system_push_notification")
            SMTLogger.internal("PNTokenGenerated", "PN token generated event sent.")
        } else {
            SMTLogger.internal("PNTokenGenerated", "time interval didn't match")
        }

        // The timestamp is reset on every call, not only after an event. The interval therefore
        // counts from the previous check.
        manager.setLong(
            "pn_token_timestamp",
            System.currentTimeMillis()
        )
    }

    /**
     * True only when smtSrc is present and equals the expected source name, ignoring case. A null
     * body, a missing key or any exception gives false.
     */
    fun isSmartechNotification(messageBody: JSONObject?): Boolean {
        try {
            messageBody?.let {
                val isSmartechNotification =
                    if (!messageBody.has("smtSrc")) false else {
                        messageBody.optString("smtSrc")
                            ?.equals("Smartech", true)
                    }
                return isSmartechNotification == true
            }
            return false
        } catch (ex: Exception) {
            SMTLogger.e(logTag, ex.message.toString())
            return false
        }

    }
}
