/*
 * Holds the SDK's numeric event ids and maps each one to the name stored with it. An id needs both
 * a constant and a when branch to get a name.
 */
package com.pritanor.android.event

/**
 * Ids of the events the SDK records, and their names.
 */
internal object EventNames {

    /**
     * These values are written into stored events, so changing one changes what is recorded for
     * that event.
     */
    const val NOTIFICATION_DELIVERED = 12
    const val NOTIFICATION_CLICKED = 13
    const val NOTIFICATION_DISMISSED = 14
    const val SCHEDULED_NOTIFICATION_DELIVERED = 15
    const val NOTIFICATION_REPLY = 19
    const val INBOX_DELIVERED = 21
    const val INBOX_VIEWED = 22
    const val INBOX_CLICKED = 23
    const val INBOX_DISMISSED = 24
    const val PUSH_TOKEN_GENERATED = 86
    const val PUSH_TOKEN_UPDATED = 88

    /**
     * An id not listed above has the empty name.
     */
    fun getEventName(eventId: Int): String {
        // The ids are not contiguous: 12 to 15, 19, 21 to 24, 86 and 88. For example, 16 or 20
        // reaches the else branch.
        return when (eventId) {
            NOTIFICATION_DELIVERED -> "notification_delivered"
            NOTIFICATION_CLICKED -> "notification_clicked"
            NOTIFICATION_DISMISSED -> "notification_dismissed"
            SCHEDULED_NOTIFICATION_DELIVERED -> "scheduled_notification_delivered"
            NOTIFICATION_REPLY -> "notification_reply"
            INBOX_DELIVERED -> "inbox_delivered"
            INBOX_VIEWED -> "inbox_viewed"
            INBOX_CLICKED -> "inbox_clicked"
            INBOX_DISMISSED -> "inbox_dismissed"
            PUSH_TOKEN_GENERATED -> "push_token_generated"
            PUSH_TOKEN_UPDATED -> "push_token_updated"
            else -> ""
        }
    }
}
