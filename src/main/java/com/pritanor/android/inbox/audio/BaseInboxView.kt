package com.pritanor.android.inbox.audio

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.Toast
import com.pritanor.android.R
import com.pritanor.android.event.EventTracker
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.database.InboxTable
import com.pritanor.android.utility.NotificationUtils

/**
 * Base view for a notification shown in the inbox list.
 */
abstract class BaseInboxView : LinearLayout {

    /**
     * Must be assigned through setData before any other member here runs; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var mNotificationData: SMTNotificationData

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs)

    abstract fun setNotificationData(notification: SMTNotificationData)

    /**
     * Opens the given link with the notification's custom payload.
     * @param deepLink link to open.
     */
    private fun openLink(deepLink: String) {

        NotificationUtils.handleDeepLink(
            context,
            deepLink,
            mNotificationData.mCustomPayload
        )
    }

    /**
     * Tracks a click on the notification.
     * @param deepLinkPath deep link path of the clicked item.
     */
    private fun trackDeepLinkClick(deepLinkPath: String?) {
        val eventTracker = EventTracker.getInstance(context)
        eventTracker.trackInboxEvent(
            mNotificationData.mTrid,
            deepLinkPath,
            3
        )
    }

    protected fun updateBackground() {
        // Only the delivered status gets the grey background; every other status, clicked
        // included, shows white.
        if (mNotificationData.mStatus == InboxTable.getDeliveredStatus()) {
            setBackgroundResource(R.drawable.grey_rounded_color)
        } else {
            setBackgroundResource(R.drawable.white_rounded_corner)
        }
    }

    protected fun setData(notification: SMTNotificationData) {
        mNotificationData = notification
    }

    protected fun showError(error: String) {

        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }

    internal fun handleClick(deepLinkPath: String?) {
        // Status changes before updateBackground so the background leaves the delivered look right
        // after the click.
        mNotificationData.mStatus = InboxTable.getClickedStatus()
        updateBackground()
        // A null or empty deep link (play, pause, carousel arrows) opens nothing but is still tracked.
        if (!deepLinkPath.isNullOrEmpty()) openLink(deepLinkPath)
        trackDeepLinkClick(deepLinkPath)
    }
}
