/*
 * Reports as an int code whether the device is online. The instance is built lazily, is shared by
 * the whole process and holds only a weak context reference. getInstance builds it once under a
 * class lock and then returns that same instance whatever context a later caller passes.
 */
package com.pritanor.android.utility

import android.content.Context
import android.net.ConnectivityManager
import java.lang.ref.WeakReference

internal class NetworkUtils private constructor(private val contextRef: WeakReference<Context>) {

    /**
     * 0 when the active network is connected, 1 otherwise.
     */
    @Suppress("DEPRECATION")
    val connectionStatus: Int
        get() {
            val connectivityManager =
                contextRef.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // A missing context, a missing connectivity service or no active network all count as
            // NOT_CONNECTED.
            return if (connectivityManager?.activeNetworkInfo?.isConnected == true) CONNECTED else NOT_CONNECTED
        }

    companion object {
        const val CONNECTED = 0
        const val NOT_CONNECTED = 1

        @Volatile
        private var INSTANCE: NetworkUtils? = null

        /**
         * Keeps the application context of the first caller's context.
         */
        fun getInstance(contextRef: WeakReference<Context>): NetworkUtils {
            return INSTANCE ?: synchronized(NetworkUtils::class.java) {
                // The second check inside the lock stops two racing first calls from building two
                // instances.
                INSTANCE ?: NetworkUtils(
                    contextRef.get()?.applicationContext?.let { WeakReference(it) } ?: contextRef
                ).also { INSTANCE = it }
            }
        }
    }
}
