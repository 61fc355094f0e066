/*
 * Callbacks through which a presenter shows loading state and delivers loaded inbox notifications.
 */
package com.pritanor.android.inbox.presenter

import com.pritanor.android.notification.models.SMTNotificationData

interface InboxView {

    fun showLoading(show: Boolean)

    fun onNotificationsLoaded(notifications: MutableList<SMTNotificationData>?)

}
