/*
 * Immutable description of one call, made through Builder. NetworkService reads the listener;
 * ApiClient reads the method, URL parts and params; apiType picks the parser.
 */
package com.pritanor.android.network.models

import com.pritanor.android.network.HttpMethod
import com.pritanor.android.network.SMTResponseListener
import org.json.JSONArray

/**
 * One API call: method, baseUrl + endPoint, JSON params (the body of a POST), the type that picks
 * the response parser and the listener NetworkService reports to.
 */
internal class ApiRequest private constructor(
    val httpMethod: HttpMethod,
    val baseUrl: String,
    val endPoint: String,
    val apiType: ApiType?,
    val responseListener: SMTResponseListener?,
    val params: JSONArray
) {

    /**
     * Unset fields keep their defaults: GET, empty URL parts, no apiType or listener, and an empty
     * JSON array. build() never throws, but an empty baseUrl makes URL construction in ApiClient
     * fail, which ends as code -1.
     */
    class Builder {
        private var httpMethod: HttpMethod = HttpMethod.GET
        private var baseUrl: String = ""
        private var endPoint: String = ""
        private var apiType: ApiType? = null
        private var responseListener: SMTResponseListener? = null
        private var params: JSONArray = JSONArray()

        fun setHttpMethod(httpMethod: HttpMethod): Builder = apply { this.httpMethod = httpMethod }

        fun setBaseUrl(baseUrl: String): Builder = apply { this.baseUrl = baseUrl }

        fun setEndPoint(endPoint: String): Builder = apply { this.endPoint = endPoint }

        /**
         * Takes a non-null type, so apiType cannot be reset to null. Never calling it makes
         * ApiClient return null.
         */
        fun setApiType(apiType: ApiType): Builder = apply { this.apiType = apiType }

        fun setResponseListener(listener: SMTResponseListener?): Builder = apply { this.responseListener = listener }

        /**
         * Sent as the body only for POST; a GET ignores params.
         */
        fun setParams(params: JSONArray): Builder = apply { this.params = params }

        fun build(): ApiRequest {
            return ApiRequest(httpMethod, baseUrl, endPoint, apiType, responseListener, params)
        }
    }

    enum class ApiType(val value: Int) {
        SDK_INITIALIZE(1),
        SDK_INITIALIZE_ON_SESSION_REFRESH(2),
        INBOX_API(3),
        PUSH_AMPLIFICATION(4),
        LIST_SEGMENT(5),
        GEOFENCE_API(6)
    }
}
