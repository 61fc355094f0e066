/*
 * Restores scheduled notifications once the device has finished booting, by handing the context to
 * a new NotificationRecordManager.
 */
package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritanor.android.logger.SMTLogger

/**
 * Alarms do not survive a reboot: on BOOT_COMPLETED the stored scheduled notifications that have
 * not expired are handed to SMTAlarmService again.
 */
class SMTBootReceiver : BroadcastReceiver() {

    private val tag = SMTBootReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or any broadcast other than boot completion is ignored, so no other
        // action reaches the restore.
        if (context != null && intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            SMTLogger.d(tag, "Restoring scheduled notifications after reboot")
            NotificationRecordManager().restoreScheduledNotifications(context)
        }
    }
}
