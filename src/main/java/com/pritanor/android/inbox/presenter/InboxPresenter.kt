/*
 * Chooses the inbox source for an InboxView: the local database when offline, the server through
 * InboxManager when online or when the stored list is empty.
 */
package com.pritanor.android.inbox.presenter

import android.content.Context
import com.pritanor.android.database.DbManager
import com.pritanor.android.inbox.InboxManager
import com.pritanor.android.listeners.SMTInboxCallback
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NetworkUtils
import java.lang.ref.WeakReference

class InboxPresenter(val view: InboxView, val context: Context) : InboxLoader {

    /**
     * Holds the last list given to the view; the connected path does not reset it, so it keeps its
     * old value until the success callback replaces it.
     */
    var notifications: MutableList<SMTNotificationData>? = null

    private fun fetchInbox() {
        InboxManager.getInstance(WeakReference(context)).fetchInbox(object : SMTInboxCallback {
            override fun onInboxProgress() {
                view.showLoading(true)
            }

            override fun onInboxSuccess(notificationsData: MutableList<SMTNotificationData>?) {
                view.showLoading(false)
                // The callback's own list is ignored; the view gets a fresh database read with the
                // same argument as the offline path.
                notifications =
                    DbManager.getInstance(WeakReference(context)).getInboxNotifications(2)
                view.onNotificationsLoaded(notifications)
            }

            // Only the spinner is hidden here; onNotificationsLoaded is not called.
            override fun onInboxFail() {
                view.showLoading(false)
            }

        }, 2)
    }

    override fun loadInbox() {
        var shouldLoadFromServer = false

        val networkConnectionStatus =
            NetworkUtils.getInstance(WeakReference(context)).connectionStatus
        // When connected, the local read is skipped and the inbox comes straight from the server.
        if (networkConnectionStatus == NetworkUtils.CONNECTED) {
            shouldLoadFromServer = true
        }

        if (shouldLoadFromServer.not()) {
            notifications = DbManager.getInstance(WeakReference(context)).getInboxNotifications(2)
        }

        // Only a non-null empty result switches to the server; a null result stays local and
        // reaches the view as null.
        if (notifications?.isNullOrEmpty() == true) {
            shouldLoadFromServer = true
        }

        if (shouldLoadFromServer) {
            // Shown before the request starts, in addition to onInboxProgress.
            view.showLoading(true)
            fetchInbox()
        } else {
            view.onNotificationsLoaded(notifications)
        }
    }

}
