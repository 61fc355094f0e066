/*
 * Result of the SDK initialise call; SdkInitResponseParser fills in only the response code.
 */
package com.pritanor.android.network.models

internal class SdkInitResponse : ApiResponse()
