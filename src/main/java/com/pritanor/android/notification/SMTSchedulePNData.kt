/*
 * Pairs a raw notification payload string with its SMTNotificationData.
 */
package com.pritanor.android.notification

import com.pritanor.android.notification.models.SMTNotificationData

data class SMTSchedulePNData(val payload : String, val notificationData: SMTNotificationData)
