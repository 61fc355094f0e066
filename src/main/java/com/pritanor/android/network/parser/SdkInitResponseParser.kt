/*
 * Copies only the status of an init call into an SdkInitResponse. Whatever body came back is
 * dropped, and a 500 gives isSuccess false.
 */
package com.pritanor.android.network.parser

import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.SdkInitResponse

/**
 * Parser of SdkInitResponse: only the response code is kept.
 */
internal class SdkInitResponseParser {

    fun parse(networkResponse: NetworkResponse): SdkInitResponse {
        val response = SdkInitResponse()
        response.setResponseCode(networkResponse.getResponseCode())
        return response
    }
}
