/*
 * NetworkService calls exactly one of these methods per request that has a listener, and calls
 * success only for a parsed 2xx response.
 */
package com.pritanor.android.network

import com.pritanor.android.network.models.ApiResponse

/**
 * Receives the outcome of a request run by NetworkService, on the main thread.
 */
internal interface SMTResponseListener {
    fun onResponseSuccess(response: ApiResponse)
    fun onResponseFailure(response: ApiResponse)
}
