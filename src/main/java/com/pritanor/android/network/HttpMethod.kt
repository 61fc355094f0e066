/*
 * ApiClient uses name as the request method; only POST sends a body.
 */
package com.pritanor.android.network

/**
 * HTTP methods of the SDK's API requests.
 */
internal enum class HttpMethod {
    GET,
    POST
}
