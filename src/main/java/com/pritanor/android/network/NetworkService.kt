/*
 * Queues each blocking ApiClient call on the shared executor, then posts the outcome to the main
 * looper so listeners may update the UI directly.
 */
package com.pritanor.android.network

import android.os.Handler
import android.os.Looper
import com.pritanor.android.network.models.ApiRequest
import com.pritanor.android.network.models.ApiResponse

/**
 * Runs requests on the NetworkThreadManager's executor and reports to the request's listener on
 * the main thread. No parsed response, or one that is not a success, is a failure.
 */
internal class NetworkService private constructor(private val threadManager: NetworkThreadManager) {

    /**
     * Bound to the main looper when the service is built, so posts run on the UI thread whatever
     * thread queued the request.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun processRequest(apiRequest: ApiRequest) {
        threadManager.executor.execute {
            val response = ApiClient(apiRequest).execute()
            mainHandler.post {
                // A request with no listener is still sent; only its outcome is dropped here.
                val listener = apiRequest.responseListener ?: return@post
                if (response != null && response.isSuccess) {
                    listener.onResponseSuccess(response)
                } else {
                    // Listeners never receive null. A missing response becomes a bare ApiResponse
                    // whose code stays -1.
                    listener.onResponseFailure(response ?: ApiResponse())
                }
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: NetworkService? = null

        /**
         * Only the first caller's thread manager is kept.
         */
        fun getInstance(threadManager: NetworkThreadManager): NetworkService {
            return INSTANCE ?: synchronized(NetworkService::class.java) {
                INSTANCE ?: NetworkService(threadManager).also { INSTANCE = it }
            }
        }
    }
}
