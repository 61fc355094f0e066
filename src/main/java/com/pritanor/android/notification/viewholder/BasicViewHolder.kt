/*
 * Puts one BaseInboxView in a RecyclerView row and passes each notification bound to the row on to
 * that view.
 */
package com.pritanor.android.notification.viewholder

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.inbox.audio.BaseInboxView
import com.pritanor.android.notification.models.SMTNotificationData

internal class BasicViewHolder(private val view: BaseInboxView, context: Context) :
    RecyclerView.ViewHolder(view), NotificationBindable {
    override fun bind(notification: SMTNotificationData) {
        // The holder adds no logic of its own, so any change in display belongs in the view's
        // override.
        view.setNotificationData(notification)
    }
}
