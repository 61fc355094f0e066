/*
 * ApiClient creates one of these per call and parsers read it. Code -1 with a null body stands for
 * a call that threw.
 */
package com.pritanor.android.network.core

/**
 * Raw result of one HTTP call: the status code and the body text (null when there is none).
 */
internal class NetworkResponse(private val code: Int, private val body: String?) {

    fun getResponseCode(): Int {
        return code
    }

    fun getResponse(): String? {
        return body
    }
}
