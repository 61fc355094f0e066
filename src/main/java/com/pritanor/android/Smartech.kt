/*
 * Keeps one process-wide Smartech built from the application context. Each assignment of the
 * notification listener writes whether it is set into a stored integer flag, even when the value
 * does not change.
 */
package com.pritanor.android

import android.content.Context
import com.pritanor.android.notification.SMTNotificationListener
import com.pritanor.android.preference.PreferenceManager
import java.lang.ref.WeakReference

/**
 * The library's entry point for the app. One shared instance, holding the application context.
 */
class Smartech private constructor(private val context: Context) {

    /**
     * While a listener is set, Smartech pushes go to it instead of being rendered. Setting it
     * stores is_notification_listener_enabled (1 when set, 0 when null), which the display paths
     * read.
     */
    var smtNotificationListener: SMTNotificationListener? = null
        set(value) {
            field = value
            PreferenceManager.getInstance(context, null)
                .setInt("is_notification_listener_enabled", if (value != null) 1 else 0)
        }

    companion object {
        @Volatile
        private var instance: Smartech? = null

        fun getInstance(context: WeakReference<Context>): Smartech {
            // Double-checked locking: the unlocked read serves the common case, and the second
            // read inside the lock stops two threads from each building an instance. Only the
            // first successful call uses its context, and later calls ignore theirs.
            return instance ?: synchronized(Smartech::class.java) {
                // Throws NullPointerException if the reference has already been cleared, but only
                // while no instance exists yet.
                val appContext = context.get()!!
                instance ?: Smartech(appContext.applicationContext ?: appContext).also { instance = it }
            }
        }
    }
}
