/*
 * Drives the push amp background job through one instance shared by the whole process. The default
 * preferences decide whether the job runs and how often. WorkManager holds the single named
 * periodic job, which startWork enqueues and cancelPushAmp removes. The helper also sends a stored
 * lifetime push-clicked URL on the shared network executor, and clears it only after a success.
 */
package com.pritanor.android.workmgr

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.NetworkThreadManager
import com.pritanor.android.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Schedules and cancels the periodic push amplification work.
 */
internal class WorkManagerHelper private constructor() {

    private val tag = WorkManagerHelper::class.java.simpleName
    private val pushAmpWorkName = "smt_push_amp_work"
    private val lifeTimePushClickedUrlKey = "smt_lifetime_push_clicked_url"

    /**
     * True until a push amp response turns it off.
     */
    fun isPushAmpEnabled(context: Context): Boolean {
        return PreferenceManager.getInstance(context, null).getBoolean("paEnabled", true)
    }

    /**
     * Enqueues SMTPushAmpWorker every paInterval minutes (at least 15, WorkManager's minimum) when
     * push amp is enabled. Work already enqueued is kept as it is.
     */
    fun startWork(context: Context) {
        if (!isPushAmpEnabled(context)) return
        // A stored paInterval of 5 becomes 15 and 60 stays 60; with no stored value, 15 is used.
        val interval = PreferenceManager.getInstance(context, null).getInt("paInterval", 15).coerceAtLeast(15)
        val request =
            PeriodicWorkRequest.Builder(SMTPushAmpWorker::class.java, interval.toLong(), TimeUnit.MINUTES).build()
        // With KEEP, a changed interval takes effect only after cancelPushAmp has removed the
        // enqueued work.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(pushAmpWorkName, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancelPushAmp(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(pushAmpWorkName)
    }

    /**
     * Requests the stored lifetime push-clicked URL once, in the background, and forgets it after
     * a 2xx answer. Nothing is done while no URL is stored.
     */
    fun performLifeTimePushClickedUrl(context: Context) {
        val preference = PreferenceManager.getInstance(context, null)
        // This read runs on the calling thread, and the empty default stands for no stored URL.
        val url = preference.getString(lifeTimePushClickedUrlKey)
        if (url.isEmpty()) return
        NetworkThreadManager.getInstance().executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Reading responseCode sends the request. A non-2xx answer or an exception
                    // leaves the URL stored, so a later call tries again.
                    if (connection.responseCode in 200..299) {
                        // Writing "" makes the next call return early at the isEmpty check.
                        preference.setString(lifeTimePushClickedUrlKey, "")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: WorkManagerHelper? = null

        fun getInstance(): WorkManagerHelper {
            return INSTANCE ?: synchronized(WorkManagerHelper::class.java) {
                INSTANCE ?: WorkManagerHelper().also { INSTANCE = it }
            }
        }
    }
}
