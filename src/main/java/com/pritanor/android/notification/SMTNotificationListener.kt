/*
 * Single-method functional callback that receives a notification payload string and an integer
 * source.
 */
package com.pritanor.android.notification

fun interface SMTNotificationListener {

    fun getSmartechNotifications(payload: String, source: Int)
}
