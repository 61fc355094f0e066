package com.pritanor.android

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * These take a Context, so they overload rather than override the FirebaseMessagingService
 * callbacks, which do not call them by themselves.
 */
abstract class SMTFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Optional hooks do nothing by default; subclasses must implement only onNewToken and
     * onMessageReceived.
     */
    open fun onDeletedMessages(context: Context) {}

    open fun onMessageSent(context: Context, messageId: String?) {}

    open fun onSendError(context: Context, messageId: String?, exception: Exception?) {}

    /**
     * Called when there is a new device token
     *
     * @param newToken new Token value that is freshly generated
     */
    abstract fun onNewToken(context: Context, newToken: String?)

    /**
     * Called when a message is received
     * @param message Object of RemoteMessage that contains the FCM data
     */
    abstract fun onMessageReceived(context: Context, message: RemoteMessage?)

}
