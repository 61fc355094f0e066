/*
 * Builds an InboxResponse from a raw inbox reply by reading the "inbox" JSON array and turning
 * each entry into an InboxMessage. Each entry is passed to NotificationParser to pull out its
 * status, trId and published time. The entry's own JSON text is kept as the payload. Entries whose
 * trId comes out empty are dropped. Parse failures are logged, and the response object built so
 * far is returned.
 */
package com.pritanor.android.network.parser

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.InboxResponse
import com.pritanor.android.network.models.InboxResponse.InboxMessage
import com.pritanor.android.notification.NotificationParser
import com.pritanor.android.utility.NotificationUtils
import org.json.JSONObject

/**
 * Parser to parse InboxResponse
 */
internal class InboxResponseParser {

    private val tag = InboxResponseParser::class.java.simpleName
    private val inboxKey = "inbox"

    fun parse(networkResponse: NetworkResponse): InboxResponse? {
        val inboxResponse = InboxResponse()
        // The code is set before any JSON work, so the caller still gets it when the body is
        // malformed and nothing else is filled in.
        inboxResponse.setResponseCode(networkResponse.getResponseCode())

        try {
            // A body that is not a JSON object fails here and goes to the outer catch. A missing
            // or non-array "inbox" key fails inside and goes to the inner catch. In both cases
            // inboxList is left untouched.
            val jsonObject = JSONObject(networkResponse.getResponse())

            try {
                val inboxArray = jsonObject.getJSONArray(inboxKey)
                if (inboxArray.length() > 0) {
                    val inboxMessageArray: MutableList<InboxMessage> = mutableListOf()
                    for (i in 0 until inboxArray.length()) {
                        val inboxPayload = inboxArray.get(i)
                        val notification = NotificationParser().parseNotification(inboxPayload.toString(), 3)
                        val inboxMessage = InboxMessage()
                        inboxMessage.payload = inboxPayload.toString()
                        inboxMessage.status = notification?.mStatus ?: ""
                        inboxMessage.trId = notification?.mTrid ?: ""
                        inboxMessage.publishedDate = NotificationUtils.parseTimestampToMillis(notification?.mPublishedTimeStamp)
                        // A message is kept only if a trId was found; for example, three entries
                        // where one lacks a trId give a list of two. When every entry is dropped,
                        // inboxList is set to an empty list.
                        if (inboxMessage.trId.isNotEmpty()) {
                            inboxMessageArray.add(inboxMessage)
                        }

                    }
                    inboxResponse.inboxList = inboxMessageArray
                }
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }

        return inboxResponse
    }
}
