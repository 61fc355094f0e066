/*
 * Receives Firebase Cloud Messaging callbacks and either handles them itself or passes them on to
 * the app's own listeners. Each data message is turned into a JSON object. If
 * PushNotificationManager recognises it, NotificationDisplayer renders it; otherwise the untouched
 * RemoteMessage goes to the listeners. Token, deleted, sent and send-error callbacks always go to
 * the listeners. On every callback, the listeners are found again through the package manager and
 * created by reflection, so nothing is kept between calls and each listener is given
 * applicationContext explicitly.
 */
package com.pritanor.android.notification

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.SMTFirebaseMessagingService
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.utility.GatewaySource
import org.json.JSONObject

class SMTFbMessagingService : FirebaseMessagingService() {

    private val tag = SMTFbMessagingService::class.java.simpleName

    /**
     * Logs the new token, registers it with PushNotificationManager tagged as an FCM token, then
     * hands it to the listeners.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        SMTLogger.internal(tag, "onNewToken called and new token is : $token")

        SMTLogger.i(tag, "FCM TOKEN: $token")

        val gwSource = GatewaySource.FCM

        // The token is registered with PushNotificationManager before any app listener hears of it.
        PushNotificationManager.getInstance().updatePushToken(this, token, gwSource)

        dispatchNewToken(token, applicationContext)
    }

    /**
     * The whole body sits inside one try, so a parse, display or listener failure is only logged
     * and the message is dropped without crashing the service.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            SMTLogger.v(tag, "New Push Notification received")

            val payload = remoteMessage.data
            SMTLogger.i(tag, "Notification payload  $payload")


            // A data value that is JSON object text (smtPayload, data, smtCustomPayload) is nested
            // as that object, and every other value stays a string. An unparsable payload falls
            // back to an empty JSON object
            val payloadJson: JSONObject = try {
                // For example, data {"smtPayload":"{\"id\":1}","title":"Hi"} becomes
                // {"smtPayload":{"id":1},"title":"Hi"}, because JSONObject("Hi") throws and that
                // value is kept as a string.
                JSONObject(remoteMessage.data.mapValues { (_, value) -> try { JSONObject(value) } catch (e: Exception) { value } })

            } catch (e: Exception) {
                SMTLogger.internal(tag, e.localizedMessage)
                JSONObject()
            }

            // Decides from the parsed JSON, so a payload that fell back to the empty object is
            // judged on no keys at all.
            val isNotificationFromSmartech = PushNotificationManager.getInstance()
                .isSmartechNotification(payloadJson)

            SMTLogger.i(tag, "Is Notification From Smartech: $isNotificationFromSmartech")

            // This condition and the one below are opposites, so each message either is displayed
            // here or reaches the listeners, never both.
            if (isNotificationFromSmartech) {
                val notificationDisplayer = NotificationDisplayer(NotificationFactory())
                // The displayer receives the JSON re-serialised as a string, not the original data
                // map.
                notificationDisplayer.handleNotification(
                    applicationContext,
                    payloadJson.toString(),
                    1,
                    false
                )
            }

            if (!isNotificationFromSmartech) {
                dispatchMessageReceived(remoteMessage, applicationContext)
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()

        dispatchDeletedMessages(applicationContext)
    }

    override fun onMessageSent(messageId: String) {
        super.onMessageSent(messageId)

        dispatchMessageSent(messageId, applicationContext)
    }

    override fun onSendError(messageId: String, exception: Exception) {
        super.onSendError(messageId, exception)

        dispatchSendError(messageId, exception, applicationContext)
    }

    /**
     * Listeners are called in the order queryIntentServices returns them and get the raw
     * RemoteMessage, not the parsed JSON; if one throws, later listeners are not called.
     */
    private fun dispatchMessageReceived(remoteMessage: RemoteMessage, context: Context) {
        val listeners: List<SMTFirebaseMessagingService> = getListeners()

        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onMessageReceived(context, remoteMessage)
            }
        }
    }

    private fun dispatchNewToken(token: String, context: Context) {
        val listeners: List<SMTFirebaseMessagingService> = getListeners()

        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onNewToken(context, token)
            }
        }
    }

    private fun dispatchDeletedMessages(context: Context) {
        val listeners: List<SMTFirebaseMessagingService> = getListeners()

        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onDeletedMessages(context)
            }
        }
    }

    private fun dispatchMessageSent(messageId: String, context: Context) {
        val listeners: List<SMTFirebaseMessagingService> = getListeners()

        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onMessageSent(context, messageId)
            }
        }
    }

    private fun dispatchSendError(messageId: String, exception: Exception, context: Context) {
        val listeners: List<SMTFirebaseMessagingService> = getListeners()

        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onSendError(context, messageId, exception)
            }
        }
    }

    // Collects the app's own messaging services (other than this one) that extend SMTFirebaseMessagingService
    private fun getListeners(): List<SMTFirebaseMessagingService> {
        val listeners: MutableList<SMTFirebaseMessagingService> = ArrayList()

        // The query matches every installed service that handles the messaging action, so results
        // from other packages are filtered out below.
        val resolveInfos =
            applicationContext.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT"), 0)

        for (ri in resolveInfos) {
            val packageName: String? = ri.serviceInfo?.packageName
            // The nullable equals returns false for a null package name, so an entry without
            // serviceInfo is skipped.
            if (packageName.equals(applicationContext.packageName, ignoreCase = false)) {
                // The fully-qualified name check keeps this class from instantiating itself as its
                // own listener.
                if ("com.pritanor.android.notification.SMTFbMessagingService" != ri.serviceInfo.name) {
                    // Needs a public no-argument constructor; ClassNotFoundException or
                    // InstantiationException propagates to the dispatching callback.
                    val cls = Class.forName(ri.serviceInfo.name)
                    val obj = cls.newInstance()
                    // A service that handles the action but does not extend
                    // SMTFirebaseMessagingService is created and then discarded.
                    if (obj is SMTFirebaseMessagingService) {
                        listeners.add(obj)
                    }
                }
            }
        }

        return listeners
    }
}
