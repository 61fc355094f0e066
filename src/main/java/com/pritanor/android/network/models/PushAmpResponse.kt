/*
 * Holds push amplification settings, an enabled flag and an interval, plus three lists of
 * notification strings that stay null until set.
 */
package com.pritanor.android.network.models

/**
 * Push amplification API response. data stays null when the body is not JSON.
 */
internal class PushAmpResponse : ApiResponse() {

    var data: PushAmpData? = null

    class PushAmpData {
        var paEnabled: Boolean = false
        var paInterval: Int = 0
        var notifications: ArrayList<String>? = null
        var scheduledNotifications: ArrayList<String>? = null
        var removeScheduledNotifications: ArrayList<String>? = null
    }
}
