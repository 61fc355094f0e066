/*
 * Lists the kinds of worker, by name, used by event processing.
 */
package com.pritanor.android.event

internal enum class WorkerType {
    EventWorker,
    BackgroundSyncWorker
}
