/*
 * Result of the list segment call; ListSegmentResponseParser sets only its response code.
 */
package com.pritanor.android.network.models

internal class ListSegmentResponse : ApiResponse()
