package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.services.SMTScheduledNotificationService

/**
 * Passes the intent to SMTScheduledNotificationService as queued work, so the receiver returns
 * quickly.
 */
class SMTScheduledPNReceiver: BroadcastReceiver() {

    /**
     * The tag uses this receiver's own name, so these logs appear under this class.
     */
    private val tag = SMTScheduledPNReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        SMTLogger.d(tag, "SMTScheduledPNReceiver on received")
        if (intent != null && context != null) {
            SMTScheduledNotificationService.enqueue(context, intent)
        }
    }
}
