/*
 * Callback interface that hands a notification click's Intent to an implementer.
 */
package com.pritanor.android.notification

import android.content.Intent

interface SMTNotificationClickListener {
    fun onNotificationClick(intent: Intent)
}
