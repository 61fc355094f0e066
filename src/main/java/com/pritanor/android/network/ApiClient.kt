/*
 * Turns an ApiRequest into one blocking HttpURLConnection exchange. call sends the request and
 * returns the status with the body text; execute turns any exception into code -1, and then
 * ApiResponseParser builds the typed response chosen by apiType.
 */
package com.pritanor.android.network

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.core.NetworkResponse
import com.pritanor.android.network.models.ApiRequest
import com.pritanor.android.network.models.ApiResponse
import com.pritanor.android.network.parser.ApiResponseParser
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs one request synchronously on the calling thread. A failed call is parsed as code -1 with
 * no body, which gives a response that is not a success.
 */
internal class ApiClient(private val apiRequest: ApiRequest) {

    private val tag = ApiClient::class.java.simpleName
    /**
     * Used for both the connect and the read timeout, so each phase may wait up to 30 seconds.
     */
    private val timeoutMillis = 30000

    fun execute(): ApiResponse? {
        val networkResponse = try {
            call()
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            NetworkResponse(-1, null)
        }
        // Without an apiType no parser is picked and null is returned, even after a successful
        // call.
        return apiRequest.apiType?.let { ApiResponseParser().parseResponse(networkResponse, it) }
    }

    private fun call(): NetworkResponse {
        // baseUrl and endPoint are joined as given, with no slash added or removed between them.
        val connection = URL(apiRequest.baseUrl + apiRequest.endPoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = apiRequest.httpMethod.name
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            if (apiRequest.httpMethod == HttpMethod.POST) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use {
                    it.write(apiRequest.params.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val code = connection.responseCode
            // Codes outside 200 to 299 read errorStream, which may be null and then gives a null
            // body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            SMTLogger.v(tag, "${apiRequest.httpMethod} ${apiRequest.endPoint} -> $code")
            return NetworkResponse(code, body)
        } finally {
            connection.disconnect()
        }
    }
}
