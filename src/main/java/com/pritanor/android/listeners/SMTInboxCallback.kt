/*
 * Implemented by callers to hear that a fetch started, succeeded with a possibly null list, or
 * failed.
 */
package com.pritanor.android.listeners

import com.pritanor.android.notification.models.SMTNotificationData

/**
 * Progress and outcome of an inbox fetch.
 */
interface SMTInboxCallback {
    fun onInboxProgress()
    fun onInboxSuccess(notificationsData: MutableList<SMTNotificationData>?)
    fun onInboxFail()
}
