/*
 * Provides one lazily created, process-wide single-thread executor. NetworkService queues every
 * request on it, so calls never overlap and run in submission order.
 */
package com.pritanor.android.network

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds the one background thread that API requests run on, in the order they are queued.
 */
internal class NetworkThreadManager private constructor() {

    /**
     * Created with the instance; nothing here ever shuts it down.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        @Volatile
        private var INSTANCE: NetworkThreadManager? = null

        fun getInstance(): NetworkThreadManager {
            return INSTANCE ?: synchronized(NetworkThreadManager::class.java) {
                INSTANCE ?: NetworkThreadManager().also { INSTANCE = it }
            }
        }
    }
}
