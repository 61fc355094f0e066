/*
 * Builds a GeofenceResponse from a raw NetworkResponse by copying the status code and ignoring the
 * body. A call that threw has code -1, so it gives isSuccess false.
 */
package com.pritanor.android.network.parser

import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.GeofenceResponse

/**
 * Parser of GeofenceResponse: only the response code is kept.
 */
internal class GeofenceResponseParser {

    fun parse(networkResponse: NetworkResponse): GeofenceResponse {
        val response = GeofenceResponse()
        response.setResponseCode(networkResponse.getResponseCode())
        return response
    }
}
