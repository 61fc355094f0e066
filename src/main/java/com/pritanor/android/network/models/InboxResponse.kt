/*
 * Each inbox message holds its trId, raw payload text, status text and a Long published date,
 * defaulting to empty strings and 0.
 */
package com.pritanor.android.network.models

/**
 * Inbox API response: the messages, or null when the body held none.
 */
class InboxResponse : ApiResponse() {

    var inboxList: MutableList<InboxMessage>? = null

    class InboxMessage {
        var trId: String = ""
        var payload: String = ""
        var status: String = ""
        var publishedDate: Long = 0
    }
}
