/*
 * Stores app inbox messages in one SQLite table keyed by tr_id, keeping the raw payload, a status
 * string and a published date. createTable must run first. insertNotification then writes rows,
 * getNotifications and countNotifications read them through a tab filter, and updateStatus and
 * updatePayload each rewrite one column of a single row found by key. On reads the payload is
 * parsed with NotificationParser, and the stored payload and status are then attached to the
 * result.
 */
package com.pritanor.android.database

import android.content.ContentValues
import android.database.Cursor
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationParser
import com.pritanor.android.notification.models.SMTNotificationData

internal class InboxTable(private val wrapper: DatabaseWrapper) : BaseTable(wrapper) {

    private val TAG: String = InboxTable::class.java.simpleName

    private val trIdColumn: String = "tr_id"
    private val statusColumn: String = "status"
    private val publishedDateColumn: String = "publishedDate"
    private val payloadColumn: String = "payload"
    private val tableName: String = "appInbox"

    /**
     * Public accessors for the private status strings that the status column holds.
     */
    companion object {
        private const val STATUS_SENT: String = "sent"
        private const val STATUS_DELIVERED: String = "delivered"
        private const val STATUS_VIEWED: String = "viewed"
        private const val STATUS_CLICKED: String = "clicked"
        private const val STATUS_DISMISSED: String = "dismissed"

        fun getSentStatus(): String {
            return STATUS_SENT
        }

        fun getDeliveredStatus(): String {
            return STATUS_DELIVERED
        }

        fun getViewedStatus(): String {
            return STATUS_VIEWED
        }

        fun getClickedStatus(): String {
            return STATUS_CLICKED
        }

        fun getDismissedStatus(): String {
            return STATUS_DISMISSED
        }
    }

    /**
     * tr_id is the primary key, so there is at most one row per id. The other three columns are
     * NOT NULL, so an insert without one of them is rejected by SQLite. LONG is not a SQLite type
     * name; under SQLite's affinity rules it gets NUMERIC affinity, which still stores whole
     * numbers as integers, so ordering by publishedDate is numeric.
     */
    private fun buildCreateTableQuery(): String {
        val sb = StringBuilder()
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append(tableName)
                .append(" ( ")
                .append(trIdColumn)
                .append(" TEXT PRIMARY KEY, ") // comma would also represent column end
                .append(statusColumn)
                .append(" TEXT NOT NULL, ")
                .append(publishedDateColumn)
                .append(" LONG NOT NULL, ")
                .append(payloadColumn)
                .append(" TEXT NOT NULL ")
                .append(" ) ")
        return sb.toString()
    }

    // 1: all, 2: all but dismissed, 3: clicked only, 4: neither clicked nor dismissed
    private fun buildSelectQuery(tab: Int): String {
        // The compared values are the class's own constants written straight into the SQL, and
        // every branch orders by publishedDate descending, so the newest rows come first. A tab
        // outside 1–4, such as 0 or 7, takes the else branch and behaves like tab 1.
        return when (tab) {
            1 -> (
                    "SELECT * FROM "
                            + tableName
                            + " ORDER BY "
                            + publishedDateColumn
                            + " DESC"
                    )
            2 -> (
                    "SELECT * FROM "
                            + tableName
                            + " WHERE "
                            + statusColumn
                            + " IS NOT '"
                            + STATUS_DISMISSED
                            + "' ORDER BY "
                            + publishedDateColumn
                            + " DESC"
                    )
            3 -> (
                    "SELECT * FROM "
                            + tableName
                            + " WHERE "
                            + statusColumn
                            + " IS '" + STATUS_CLICKED
                            + "' ORDER BY "
                            + publishedDateColumn
                            + " DESC"
                    )
            4 -> (
                    "SELECT * FROM "
                            + tableName
                            + " WHERE "
                            + statusColumn
                            + " IS NOT '"
                            + STATUS_CLICKED
                            + "' AND " + statusColumn
                            + " IS NOT '"
                            + STATUS_DISMISSED
                            + "' ORDER BY "
                            + publishedDateColumn
                            + " DESC"
                    )
            else -> {
                "SELECT * FROM $tableName ORDER BY $publishedDateColumn DESC"
            }
        }
    }

    // Maps a status code to the status value stored in the table
    private fun storedStatusFor(status: Int): String {
        // These codes are not the tab numbers: status 1 stores "delivered", while tab 1 lists
        // everything. No code maps to "sent", and an unknown code such as 0 or 9 stores
        // "delivered".
        return when (status) {
            1 -> STATUS_DELIVERED
            2 -> STATUS_VIEWED
            3 -> STATUS_CLICKED
            4 -> STATUS_DISMISSED
            else -> STATUS_DELIVERED
        }
    }

    /**
     * IF NOT EXISTS makes a repeated call do nothing, so this can run on every database open
     * before any other method touches the table.
     */
    fun createTable() {
        execute(buildCreateTableQuery())
    }

    fun onUpgrade(oldVersion: Int, newVersion: Int) {}

    fun insertNotification(trid: String, payload: String, status: String, publishedDate: Long) {
        val values: ContentValues = ContentValues()
        values.put(trIdColumn, trid)
        values.put(payloadColumn, payload)
        values.put(publishedDateColumn, publishedDate)
        // "sent" is never stored as such. A message arriving as "sent" is saved as "delivered", so
        // tab 4 includes it and reads report "delivered". Any other status string is stored
        // exactly as given.
        val statusValue = if (status == STATUS_SENT) STATUS_DELIVERED else status
        values.put(statusColumn, statusValue)
        wrapper.insert(tableName, null, values)
    }

    fun getNotifications(tab: Int): MutableList<SMTNotificationData> {
        val list: ArrayList<SMTNotificationData> = ArrayList()
        val cursor: Cursor? = rawQuery(buildSelectQuery(tab))
        // The count check and moveToFirst both guard against an empty result, and in that case the
        // method returns an empty list rather than null.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            do {
                val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                // A payload that fails to parse yields null and is skipped below, so this list can
                // be shorter than countNotifications for the same tab.
                val notificationData = NotificationParser().parseNotification(payload, 3)
                notificationData?.mPayload = payload
                // The status comes from the column rather than the payload, so changes made by
                // updateStatus show up in the returned data.
                notificationData?.mStatus = cursor.getString(cursor.getColumnIndex(statusColumn))
                notificationData?.let { list.add(it) }
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return list
    }

    /**
     * Counts the rows that the tab's query returns without parsing them, so rows with unparseable
     * payloads are still counted.
     */
    fun countNotifications(tab: Int): Int {
        val cursor: Cursor? = rawQuery(buildSelectQuery(tab))
        if (cursor != null) {
            return cursor.count.also { cursor.close() }
        }
        return 0
    }

    fun getNotification(trId: String): SMTNotificationData? {
        // trId is bound as a ? argument. Because it is the primary key, at most one row matches,
        // and null is returned when no row exists or its payload does not parse.
        val query = ("SELECT * FROM " + tableName + " where " + trIdColumn + " = ?")
        val cursor: Cursor? = query(query, arrayOf(trId))
        var notificationData: SMTNotificationData? = null
        if (cursor != null && cursor.moveToFirst()) {
            val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
            notificationData = NotificationParser().parseNotification(payload, 3)
            notificationData?.mPayload = payload
            notificationData?.mStatus = cursor.getString(cursor.getColumnIndex(statusColumn))
        }
        cursor?.close()
        return notificationData
    }

    fun updateStatus(trId: String, status: Int): Boolean {
        var count = 0
        // Status codes use storedStatusFor's mapping, so an unknown code sets the row to
        // delivered.
        val storedStatus = storedStatusFor(status)

        val values = ContentValues()
        values.put(statusColumn, storedStatus)
        val whereClause = "$trIdColumn = ?"
        try {
            // Example: on an existing row, status code 3 writes "clicked", count becomes 1 and the
            // method returns true. An unknown trid leaves count at 0 and returns false.
            count = wrapper.update(tableName, values, whereClause, arrayOf(trId))
        } catch (e: Exception) {
            // An exception is logged and leaves count at 0, so a failed update also returns false.
            SMTLogger.e(TAG, e.message.toString())
        }
        return count > 0
    }

    fun clearAll() {
        // Passing no where clause or arguments applies the delete to the whole appInbox table.
        wrapper.delete(tableName, null, null)
    }

    /**
     * Only the payload column is rewritten; status and publishedDate stay as they were. Any
     * exception is logged and swallowed, so the caller gets no signal that the update failed.
     */
    fun updatePayload(notification: SMTNotificationData) {
        try {
            SMTLogger.internal(
                TAG,
                "${notification.mTrid} updated payload ${notification.mPayload}"
            )
            val values = ContentValues()
            values.put(payloadColumn, notification.mPayload)
            val whereClause = "$trIdColumn = ?"
            wrapper.update(tableName, values, whereClause, arrayOf(notification.mTrid))
        } catch (e: Exception) {
            SMTLogger.e(TAG, e.message.toString())
        }
    }
}
