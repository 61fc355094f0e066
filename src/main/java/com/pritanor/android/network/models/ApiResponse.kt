/*
 * isSuccess is a range test on the code set by setResponseCode. For example, 204 passes, while 304
 * and -1 do not.
 */
package com.pritanor.android.network.models

/**
 * Base of every parsed API response. The code stays -1 until a parser sets it, which counts as
 * no success.
 */
open class ApiResponse {

    private var responseCode: Int = -1

    fun setResponseCode(code: Int) {
        responseCode = code
    }

    val isSuccess: Boolean
        get() = responseCode in 200..299
}
