/*
 * Supplies a fixed thirty-day retention period in milliseconds.
 */
package com.pritanor.android

import java.util.concurrent.TimeUnit

class RetentionPolicy {
    companion object {
        /**
         * Thirty days is 2,592,000,000 ms, beyond Int range, hence Long.
         */
        private val retentionMillis = TimeUnit.DAYS.toMillis(30)

        fun getRetentionMillis(): Long {
            return retentionMillis
        }

        private val throttleMillis = TimeUnit.HOURS.toMillis(6)
    }
}
