/*
 * Creates a ListSegmentResponse carrying just the raw status code. The body text is never read, so
 * a 200 counts as success whatever its body holds.
 */
package com.pritanor.android.network.parser

import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.ListSegmentResponse

/**
 * Parser of ListSegmentResponse: only the response code is kept.
 */
internal class ListSegmentResponseParser {

    fun parse(networkResponse: NetworkResponse): ListSegmentResponse {
        val response = ListSegmentResponse()
        response.setResponseCode(networkResponse.getResponseCode())
        return response
    }
}
