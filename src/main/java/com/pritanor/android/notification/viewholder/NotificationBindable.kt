/*
 * Shared bind contract, so callers can fill any holder uniformly.
 */
package com.pritanor.android.notification.viewholder

import com.pritanor.android.notification.models.SMTNotificationData

internal interface NotificationBindable {
    fun bind(notification: SMTNotificationData)
}
