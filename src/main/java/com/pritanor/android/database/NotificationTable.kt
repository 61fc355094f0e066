package com.pritanor.android.database

import android.content.ContentValues
import android.database.Cursor
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationParser
import com.pritanor.android.notification.NotificationRecordManager
import com.pritanor.android.notification.SMTSchedulePNData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils
import com.pritanor.android.utility.TridUtils

/**
 * Stores one row per push notification in the pushNotification table, keyed by tr_id, and answers
 * lookups by tr_id or collapse key. Each getter opens a cursor through BaseTable or the wrapper
 * and closes it on every return path.
 */
internal class NotificationTable(private val wrapper: DatabaseWrapper) : BaseTable(wrapper) {

    private val tag = NotificationTable::class.java.simpleName
    private val trIdColumn = "tr_id"
    private val payloadColumn = "payload"
    private val sourceColumn = "source"
    private val displayedOnTrayColumn = "isDisplayedOnTray"
    private val timeColumn = "time"
    private val notifIdColumn = "notif_id"
    private val scheduledDateColumn = "scheduled_date"
    private val scheduleStatusColumn = "schedule_status"
    private val ttlColumn = "ttl"
    private val collapseColumn = "collapse"
    private val publishedDateColumn = "published_date"
    private val tableName = "pushNotification"

    // create a table with your structure
    private fun createTableQuery(): String {
        // The tr_id primary key makes a second insert with the same tr_id conflict. isDismissed
        // and isClicked have no field constants and are reached by literal name or through
        // updateBooleanColumn.
        return "CREATE TABLE IF NOT EXISTS $tableName ( " +
                "$trIdColumn TEXT PRIMARY KEY, " +
                "$payloadColumn TEXT NOT NULL, " +
                "$sourceColumn TEXT NOT NULL, " +
                "isDismissed INTEGER NOT NULL DEFAULT 0, " +
                "isClicked INTEGER NOT NULL DEFAULT 0, " +
                "$displayedOnTrayColumn INTEGER NOT NULL DEFAULT 0, " +
                "$timeColumn LONG NOT NULL, " +
                "$notifIdColumn INTEGER NOT NULL DEFAULT 0, " +
                "$scheduledDateColumn TEXT, " +
                "$scheduleStatusColumn TEXT," +
                "$ttlColumn TEXT, " +
                "$collapseColumn TEXT, " +
                "$publishedDateColumn LONG " +
                " ) "

    }

    fun createTable() {
        execute(createTableQuery())

    }


    /**
     * Each block runs for every version older than its threshold, so a database at version 1
     * receives both blocks in order. A failing ALTER is logged, and the rest of that block's
     * ALTERs are skipped. newVersion is not read.
     */
    fun upgradeTable(oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            try {
                wrapper.execute("ALTER TABLE $tableName ADD COLUMN $scheduledDateColumn TEXT;")
                wrapper.execute("ALTER TABLE $tableName ADD COLUMN $scheduleStatusColumn TEXT;")
                wrapper.execute("ALTER TABLE $tableName ADD COLUMN $ttlColumn TEXT;")
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

        }
        if (oldVersion < 3) {
            try {
                wrapper.execute("ALTER TABLE $tableName ADD COLUMN $collapseColumn TEXT;")
                wrapper.execute("ALTER TABLE $tableName ADD COLUMN $publishedDateColumn LONG;")
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }

        }
    }

    /**
     * Marks the row as shown on the tray and stores empty strings for the three schedule fields.
     * collapse and published_date are left NULL, so getNotificationsByCollapse and
     * getNotifIdByCollapse never match these rows.
     */
    fun insertRow(trid: String, payload: String, source: Int) {
        val data = ContentValues()
        data.put(trIdColumn, trid);
        data.put(payloadColumn, payload)
        data.put(sourceColumn, source)
        data.put(timeColumn, System.currentTimeMillis())
        data.put(displayedOnTrayColumn, 1)
        data.put(scheduledDateColumn, "")
        data.put(scheduleStatusColumn, "")
        data.put(ttlColumn, "")
        val value = wrapper.insert(tableName, null, data)
        SMTLogger.internal("SMTNotificationTable", "Value: $value")
    }

    /**
     * Unlike insertRow, this copies the schedule, ttl, collapse and notification id from the
     * parsed data. It converts the published timestamp to millis, so published_date can later
     * order collapse groups.
     */
    fun insertNotificationRow(trid: String, payload: String, source: Int, smtNotificationData : SMTNotificationData) {
        val data = ContentValues()
        data.put(trIdColumn, trid);
        data.put(payloadColumn, payload)
        data.put(sourceColumn, source)
        data.put(timeColumn, System.currentTimeMillis())
        data.put(displayedOnTrayColumn, 1)
        data.put(scheduledDateColumn, smtNotificationData.mScheduledDate)
        data.put(scheduleStatusColumn, smtNotificationData.mScheduledPNStatus)
        data.put(ttlColumn, smtNotificationData.mTtl)
        data.put(collapseColumn, smtNotificationData.mCollapse)
        // The !! throws a NullPointerException when the parsed data has no published timestamp,
        // and then no row is inserted.
        data.put(publishedDateColumn, NotificationUtils.parseTimestampToMillis(smtNotificationData.mPublishedTimeStamp!!))
        data.put(notifIdColumn, smtNotificationData.notificationId)
        val value = wrapper.insert(tableName, null, data)
        SMTLogger.d("ROW INSERTED ",value.toString())
    }

    /**
     * Updates only the row whose tr_id equals trid. An unknown trid changes nothing.
     */
    fun updateScheduledStatusAndDate(trid: String, scheduledDate: String, scheduledPNStatus: String) {

        val data = ContentValues()
        data.put(scheduledDateColumn, scheduledDate)
        data.put(scheduleStatusColumn, scheduledPNStatus)
        data.put(ttlColumn,scheduledDate)
        wrapper.update(tableName, data, "$trIdColumn = ?", arrayOf(trid))

    }

    /**
     * Sources 1 and 3 with an AR or IR suffix first look for an exact match on the base trid.
     * Source 10 first looks for a substring match on the parsed trid when parsing succeeds. Every
     * path then falls back to an exact match on the unchanged trId argument, not on newTrId.
     */
    fun isTridStored(trId: String, source: Int): Boolean {
        var newTrId= trId
        when (source) {
            1, 3 -> {
                if (newTrId.endsWith("AR") || newTrId.endsWith("IR")) {
                    if(existsByTrid(TridUtils.Parser.getBaseTrid(newTrId), false))
                        return true
                }
            }
            10 -> {
                val extractorData = TridUtils.Parser.parseTrid(newTrId)
                if (extractorData.first) {
                    newTrId = extractorData.second
                    if (existsByTrid(newTrId,true))
                        return true
                }
            }
        }
        // The fallback covers any source, including the special cases whose first check found
        // nothing.
        val query = "SELECT * FROM $tableName where $trIdColumn = ?"
        val cursor = query(query, arrayOf(trId))
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor?.close()
        return false
    }

    /**
     * With contains true, the value is wrapped as %trid%, so "x1" matches a stored "ax1b". Any %
     * or _ inside trid also acts as a LIKE wildcard. With contains false, only an exact tr_id
     * match counts.
     */
    fun existsByTrid(trid: String,contains : Boolean): Boolean {
        val query = if(contains){
            "SELECT * FROM $tableName where $trIdColumn LIKE ?"
        }else{
            "SELECT * FROM $tableName where $trIdColumn = ?"
        }

        val cursor = if(contains){
            query(query, arrayOf("%$trid%"))
        }else{
            query(query, arrayOf(trid))
        }

        // Only the row count is used, so no columns are read.
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor?.close()
        return false
    }

    /**
     * isClicked is declared INTEGER but is read as a string and parsed. A stored 1 gives true, and
     * any other number gives false.
     */
    fun isClicked(trId: String): Boolean {
        val query = "SELECT * FROM $tableName where $trIdColumn = ?"
        val cursor = query(query, arrayOf(trId))

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                val isClicked =
                    cursor.getString(cursor.getColumnIndex("isClicked"))
                cursor.close()
                return (isClicked.toInt() == 1)
            }
        }
        cursor?.close()
        return false
    }

    /**
     * rowid is SQLite's implicit row id. The cursor is closed through also after the int is read.
     * 0 is returned when no row matches.
     */
    fun getRowId(trId: String): Int {
        val query = "SELECT rowid FROM $tableName where $trIdColumn = ?"
        val cursor = query(query, arrayOf(trId))
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getInt(0).also { cursor.close() }
        }
        cursor?.close()
        return 0
    }

    /**
     * Rebuilds the notification from its stored payload. The raw payload and the stored notif_id
     * are then copied onto the parsed object, because parsing alone does not restore them.
     */
    fun getNotification(trId: String): SMTNotificationData? {
        val query = "SELECT * FROM $tableName where $trIdColumn = ?"
        val cursor = query(query, arrayOf(trId))

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                val source = cursor.getString(cursor.getColumnIndex(sourceColumn))

                // Unknown sources are parsed as source 1
                val notificationSource = when (source.toInt()) {
                    1 -> 1
                    3 -> 3
                    10 -> 10
                    else -> 1
                }

                val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                val notificationData =
                    NotificationParser().parseNotification(payload, notificationSource)
                // If the parser returns null, these safe calls do nothing and null is returned
                // after the cursor closes.
                notificationData?.mPayload = payload
                notificationData?.notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                cursor.close()
                return notificationData
            }
        }
        cursor?.close()
        return null
    }


    /**
     * Same query and result as isClicked: true only when the stored isClicked value parses to 1.
     */
    fun hasClicked(trId: String): Boolean {
        val query = "SELECT * FROM $tableName where $trIdColumn = ?"
        val cursor = query(query, arrayOf(trId))

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                val isClicked =
                    cursor.getString(cursor.getColumnIndex("isClicked"))
                cursor.close()
                return (isClicked.toInt() == 1)
            }
        }
        cursor?.close()
        return false
    }

    /**
     * columnName is inserted into the update unchanged, so it must name one of the integer flag
     * columns, such as isClicked or isDismissed. true is stored as 1 and false as 0.
     */
    fun updateBooleanColumn(trid: String, columnName: String, value: Boolean) {

        val data = ContentValues()
        data.put(columnName, if (value) 1 else 0)
        wrapper.update(tableName, data, "$trIdColumn = ?", arrayOf(trid))

    }

    /**
     * Stores the tray notification id used by getNotifIdByCollapse and copied back onto parsed
     * data.
     */
    fun updateNotifId(trid: String, notificationId: Int) {

        val data = ContentValues()
        data.put(notifIdColumn, notificationId)
        wrapper.update(tableName, data, "$trIdColumn = ?", arrayOf(trid))

    }

    /**
     * The bound is inclusive: rows whose time equals timestamp are deleted too.
     */
    fun deleteOlderThan(timestamp: Long) {
        wrapper.delete(tableName, "$timeColumn <= ?", arrayOf(timestamp.toString()))
    }

    /**
     * LIKE 's' without wildcards matches a status of exactly s, with ASCII case ignored, so S
     * matches too. Returns null when no row matches. Returns an empty list when rows exist but
     * none parse.
     */
    fun getScheduledPNData(): ArrayList<SMTSchedulePNData>? {

        val query = "SELECT * FROM $tableName where $scheduleStatusColumn  like 's' "
        val schedulePNDataList: ArrayList<SMTSchedulePNData> =  ArrayList<SMTSchedulePNData>()
        val cursor = rawQuery(query)
        val notificationManager = NotificationRecordManager()
        if (cursor != null && cursor.count > 0) {
            // A fresh cursor sits before the first row, so moveToNext visits every row, starting
            // with the first.
            while(cursor.moveToNext()) {
                val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                val source = cursor.getInt(cursor.getColumnIndex(sourceColumn))
                val smtNotificationData = notificationManager.parseNotificationData(payload, source)
                smtNotificationData?.notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                if(smtNotificationData!=null){
                    val schedulePNData= SMTSchedulePNData(payload,smtNotificationData)
                    schedulePNDataList.add(schedulePNData)
                }

            }
            cursor.close()
            return schedulePNDataList

        }

        cursor?.close()
        return null
    }

    /**
     * Writing tr_id with its own value keeps the key unchanged. Only schedule_status actually
     * changes.
     */
    fun updateScheduledPNStatus(trid: String, scheduledPNStatus: String) {

        val data = ContentValues()
        data.put(trIdColumn, trid);
        data.put(scheduleStatusColumn, scheduledPNStatus)
        wrapper.update(tableName, data, "$trIdColumn = ?", arrayOf(trid))

    }

    /**
     * Returns the notif_id of the first row with this collapse key. The query has no ORDER BY, so
     * which row comes first is up to SQLite. Returns 0 when no row matches or any exception is
     * thrown, and the cursor is closed in finally either way.
     */
    fun getNotifIdByCollapse(collapseKey: String): Int {
        var cursor: Cursor? = null
        var notifId = 0

        try {
            val query = "SELECT * FROM $tableName WHERE $collapseColumn = ?"
            cursor = query(query, arrayOf(collapseKey))
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                notifId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return notifId
    }

    /**
     * Splits a comma-separated list into values. Single- or double-quoted items may contain
     * commas, and a doubled quote stands for one quote. Unquoted items run to the next comma and
     * are trimmed. For example, 'a','b''c', d gives a, b'c and d.
     */
    private fun splitValueList(list: String): Array<String> {
        val values = ArrayList<String>()
        var i = 0
        while (i < list.length) {
            val c = list[i]
            when {
                // Separators and spaces between items are skipped one character at a time.
                c == ',' || c.isWhitespace() -> i++
                c == '\'' || c == '"' -> {
                    val sb = StringBuilder()
                    i++
                    while (i < list.length) {
                        if (list[i] == c) {
                            // A quote followed by the same quote is an escaped quote. A single
                            // quote closes the item. An unclosed quote takes the rest of the
                            // string.
                            if (i + 1 < list.length && list[i + 1] == c) {
                                sb.append(c)
                                i += 2
                            } else {
                                i++
                                break
                            }
                        } else {
                            sb.append(list[i])
                            i++
                        }
                    }
                    values.add(sb.toString())
                }
                else -> {
                    // With no further comma, the item runs to the end of the string.
                    val end = list.indexOf(',', i).let { if (it < 0) list.length else it }
                    values.add(list.substring(i, end).trim())
                    i = end
                }
            }
        }
        return values.toTypedArray()
    }

    /**
     * Each parsed value is bound to its own ? placeholder, so quoted values reach SQL as plain
     * parameters. GROUP BY yields one row per collapse key, and groups come in ascending order of
     * their newest published_date.
     */
    fun getNotificationsByCollapse(collapseList: String): ArrayList<SMTNotificationData>? {
        val collapseValues = splitValueList(collapseList)
        val placeholders = collapseValues.joinToString(",") { "?" }
        val query =
            "SELECT * FROM $tableName WHERE $collapseColumn IN (" + placeholders + ") " +
                    "GROUP BY $collapseColumn ORDER BY MAX($publishedDateColumn);"

        var cursor: Cursor? = null

        try {
            cursor = query(query, collapseValues)
            if (cursor != null && cursor.count > 0) {
                val smtNotificationList = ArrayList<SMTNotificationData>()
                while (cursor.moveToNext()) {
                    val source = cursor.getString(cursor.getColumnIndex(sourceColumn))

                    // Only a stored 1 stays source 1. Every other number, 10 included, is parsed
                    // as source 3, and non-numeric text throws and is caught below.
                    val notificationSource = if (source.toInt() == 1) {
                        1
                    } else {
                        3
                    }

                    val payload = cursor.getString(
                        cursor.getColumnIndex(payloadColumn)
                    )
                    val notificationData =
                        NotificationParser().parseNotification(payload, notificationSource)

                    notificationData?.mPayload = payload

                    SMTLogger.d("PAYLOAD ", payload)
                    notificationData?.notificationId =
                        cursor.getInt(cursor.getColumnIndex(notifIdColumn))

                    // Rows whose payload fails to parse are dropped, so the list can be shorter
                    // than the number of groups.
                    notificationData?.let {
                        smtNotificationList.add(it)
                    }
                }

                return smtNotificationList
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        // Null is returned both when no row matches and when any exception is thrown.
        return null
    }

    /**
     * Lists scheduled rows (status s, matched without regard to ASCII case) that share collapseKey
     * but have a tr_id other than trid. A null collapseKey is bound as the text "null".
     */
    fun getScheduledPNDataExcluding(trid: String, collapseKey: String?): ArrayList<SMTSchedulePNData>? {
        val query =
            "SELECT * FROM $tableName WHERE $scheduleStatusColumn  like 's' and $trIdColumn <> ?" +
                    " and $collapseColumn = ?"
        val schedulePNDataList: ArrayList<SMTSchedulePNData> =  ArrayList<SMTSchedulePNData>()
        val cursor = query(query, arrayOf(trid, collapseKey.toString()))
        val notificationManager = NotificationRecordManager()
        if (cursor != null && cursor.count > 0) {
            while(cursor.moveToNext()) {
                val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                val source = cursor.getInt(cursor.getColumnIndex(sourceColumn))
                val smtNotificationData = notificationManager.parseNotificationData(payload, source)
                smtNotificationData?.notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                if(smtNotificationData!=null){
                    val schedulePNData= SMTSchedulePNData(payload,smtNotificationData)
                    schedulePNDataList.add(schedulePNData)
                }

            }
            cursor.close()
            return schedulePNDataList

        }

        cursor?.close()
        return null
    }

    /**
     * Every other row with the same collapse key gets status c, whatever its current status. The
     * row for trid itself is left unchanged. The logged value is the number of rows changed.
     */
    fun cancelOtherCollapsed(trid: String, collapse: String) {
        val data = ContentValues()
        data.put(scheduleStatusColumn, "c")
        val numRowsUpdated = wrapper.update(
            tableName, data,
            "$trIdColumn <> ? and $collapseColumn = ?", arrayOf(trid, collapse))
        SMTLogger.d("UPDATED_QUERY", numRowsUpdated.toString())
    }

}
