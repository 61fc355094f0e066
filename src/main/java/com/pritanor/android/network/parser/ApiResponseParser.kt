package com.pritanor.android.network.parser

import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.ApiResponse
import com.pritanor.android.network.models.GeofenceResponse
import com.pritanor.android.network.models.InboxResponse
import com.pritanor.android.network.models.ListSegmentResponse
import com.pritanor.android.network.models.ApiRequest.ApiType
import com.pritanor.android.network.models.PushAmpResponse
import com.pritanor.android.network.models.SdkInitResponse

/**
 * ApiResponseParser is responsible for parsing all APIs response.
 */
internal class ApiResponseParser {

    // Parses Inbox and returns InboxResponse
    private fun parseInboxResponse(networkResponse: NetworkResponse): InboxResponse? {
        // A new parser is created per call, so no parsing state is carried between responses.
        return InboxResponseParser().parse(networkResponse)
    }

    //Parses InitializeSdk and returns SdkInitResponse
    private fun parseSdkInitResponse(networkResponse: NetworkResponse): SdkInitResponse {
        return SdkInitResponseParser().parse(networkResponse)
    }

    //Parses PushAmp and returns PushAmpResponse
    private fun parsePushAmpResponse(networkResponse: NetworkResponse): PushAmpResponse {
        return PushAmpResponseParser().parse(networkResponse)
    }

    //Parses ListSegment and returns ListSegmentResponse
    private fun parseListSegmentResponse(networkResponse: NetworkResponse): ListSegmentResponse {
        return ListSegmentResponseParser().parse(networkResponse)
    }

    //Parses Geofence and returns GeofenceResponse
    private fun parseGeofenceResponse(networkResponse: NetworkResponse): GeofenceResponse {
        return GeofenceResponseParser().parse(networkResponse)
    }

    /**
     * It parses the network response as per request api id.
     *
     * @param networkResponse   network response to parse
     * @param apiType         Request API TypeId
     * @return ApiResponse      Response for request
     */
    fun parseResponse(networkResponse: NetworkResponse, apiType: ApiType): ApiResponse? {
        // Types are matched by their value. Any type not listed returns null, so callers must
        // handle null for unsupported APIs.
        return when {
            apiType.value == ApiType.SDK_INITIALIZE.value -> parseSdkInitResponse(networkResponse)
            // A session-refresh init returns the same response shape as the first init, so it
            // shares that parser.
            apiType.value == ApiType.SDK_INITIALIZE_ON_SESSION_REFRESH.value -> parseSdkInitResponse(networkResponse)
            // The inbox parser never returns null in practice. A null here comes only from the
            // else branch.
            apiType.value == ApiType.INBOX_API.value -> parseInboxResponse(networkResponse)
            apiType.value == ApiType.PUSH_AMPLIFICATION.value -> parsePushAmpResponse(networkResponse)
            apiType.value == ApiType.LIST_SEGMENT.value -> parseListSegmentResponse(networkResponse)
            apiType.value == ApiType.GEOFENCE_API.value -> parseGeofenceResponse(networkResponse)
            else -> null
        }

    }
}
