/*
 * Stores one row per recorded in-app event and answers questions about those rows. It gives the
 * latest event type per campaign within a time window, whether a campaign was ever shown or
 * blocked, and which events carry a given payload. Rows are stamped with System.currentTimeMillis,
 * while the window queries take epoch seconds and multiply them by 1000 before comparing. Reads go
 * through BaseTable's query and rawQuery helpers, and writes go straight through the wrapper.
 */
package com.pritanor.android.database

import android.content.ContentValues
import android.database.Cursor
import com.pritanor.android.inapp.model.EventDetails
import org.json.JSONException
import org.json.JSONObject

/**
 * Recorded events, one row per call of saveInAppEvent: the campaign or event id, its name, a
 * payload (JSON for tracked events), the event type and the time of recording in epoch millis.
 * The epochs callers pass here are in seconds.
 */
internal class EventTable(private val wrapper: DatabaseWrapper) : BaseTable(wrapper) {

    companion object {
        /** Event type of an in-app campaign that was shown. */
        const val TYPE_SHOWN = "shown"

        /** Event type of an in-app campaign that was blocked. */
        const val TYPE_BLOCKED = "blocked"
    }

    /**
     * Row ids only grow under AUTOINCREMENT. That lets them break ties between events with the
     * same time and gives getEventsForPayload its oldest-first order.
     */
    private val rowIdColumn = "_id"
    private val campaignIdColumn = "campaign_id"
    private val campaignNameColumn = "campaign_name"
    private val payloadColumn = "payload"
    private val eventTypeColumn = "event_type"
    private val timeColumn = "time"
    private val tableName = "events"

    fun createTable() {
        execute(
            "CREATE TABLE IF NOT EXISTS $tableName ( " +
                    "$rowIdColumn INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$campaignIdColumn INTEGER NOT NULL, " +
                    "$campaignNameColumn TEXT, " +
                    "$payloadColumn TEXT NOT NULL, " +
                    "$eventTypeColumn TEXT NOT NULL, " +
                    "$timeColumn INTEGER NOT NULL " +
                    " ) "
        )
    }

    /**
     * A database from a version without this table gets it here.
     */
    fun onUpgrade(oldVersion: Int, newVersion: Int) {
        createTable()
    }

    /**
     * Campaign id to the type of its latest event recorded at or after airEpoch (epoch seconds).
     */
    fun getStatusMap(airEpoch: Int): HashMap<String, String>? {
        val query = "SELECT $campaignIdColumn, $eventTypeColumn FROM $tableName " +
                "WHERE $timeColumn >= ? ORDER BY $timeColumn, $rowIdColumn"
        // The Int seconds become Long millis in the multiply, so large epochs cannot overflow Int:
        // airEpoch 1000000000 gives the bound 1000000000000.
        return readStatusMap(query(query, arrayOf((airEpoch * 1000L).toString())))
    }

    /**
     * As getStatusMap, for the events of the period seconds that start at airEpoch.
     */
    fun getPeriodStatusMap(period: Int, airEpoch: Int): HashMap<String, String>? {
        val query = "SELECT $campaignIdColumn, $eventTypeColumn FROM $tableName " +
                "WHERE $timeColumn >= ? AND $timeColumn < ? ORDER BY $timeColumn, $rowIdColumn"
        // The window is half-open in millis. For example, airEpoch 1000 and period 60 select times
        // from 1000000 up to but not including 1060000, so an event at exactly the end belongs to
        // the next period.
        val start = airEpoch * 1000L
        val end = (airEpoch.toLong() + period) * 1000L
        return readStatusMap(query(query, arrayOf(start.toString(), end.toString())))
    }

    /**
     * Keys are campaign ids as decimal text. A null cursor yields an empty map, so the status-map
     * methods return an empty map rather than null.
     */
    private fun readStatusMap(cursor: Cursor?): HashMap<String, String> {
        val statusMap = HashMap<String, String>()
        if (cursor != null) {
            // Rows come oldest first, so a later event of a campaign replaces an earlier one.
            while (cursor.moveToNext()) {
                statusMap[cursor.getInt(0).toString()] = cursor.getString(1)
            }
            cursor.close()
        }
        return statusMap
    }

    /**
     * column is not bound as a parameter, so it must be an existing column of this table.
     */
    fun updateColumnForIds(ids: Array<Int>, column: String, value: Int) {
        val values = ContentValues()
        values.put(column, value)
        // Each id gets one placeholder: ids [3, 7] give "_id IN (?,?)" with args ["3", "7"]. The
        // ids address the row id column, not campaign ids.
        val placeholders = ids.joinToString(",") { "?" }
        wrapper.update(
            tableName, values, "$rowIdColumn IN ($placeholders)",
            ids.map { it.toString() }.toTypedArray()
        )
    }

    fun clearInAppData() {
        clearTable(tableName)
    }

    fun isInAppShown(campaignId: Int): Boolean {
        return hasEvent(campaignId, TYPE_SHOWN)
    }

    fun isInAppBlocked(campaignId: Int): Boolean {
        return hasEvent(campaignId, TYPE_BLOCKED)
    }

    private fun hasEvent(campaignId: Int, eventType: String): Boolean {
        // Matches rows of any time, so a campaign recorded as shown once stays shown until its
        // events are deleted.
        val query = "SELECT $rowIdColumn FROM $tableName WHERE $campaignIdColumn = ? AND $eventTypeColumn = ?"
        val cursor = query(query, arrayOf(campaignId.toString(), eventType))
        val found = cursor != null && cursor.count > 0
        cursor?.close()
        return found
    }

    /**
     * The time is taken here in epoch millis rather than passed in. A null campaignName is stored
     * as SQL NULL, which getEventsForPayload reads back as an empty name.
     */
    fun saveInAppEvent(campaignId: Int, campaignName: String?, payload: String, eventType: String) {
        val values = ContentValues()
        values.put(campaignIdColumn, campaignId)
        values.put(campaignNameColumn, campaignName)
        values.put(payloadColumn, payload)
        values.put(eventTypeColumn, eventType)
        values.put(timeColumn, System.currentTimeMillis())
        wrapper.insert(tableName, null, values)
    }

    /**
     * The events, oldest first, whose JSON payload holds every entry of payloadMap (values
     * compared as text). An empty map gives every event.
     */
    fun getEventsForPayload(payloadMap: HashMap<String, Any>): List<EventDetails>? {
        val events = ArrayList<EventDetails>()
        val cursor = rawQuery("SELECT * FROM $tableName ORDER BY $rowIdColumn")
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                if (!matches(payload, payloadMap)) continue
                val details = EventDetails()
                details.eventPayload = payload
                // eventDate is the stored millis as text, not seconds.
                details.eventDate = cursor.getLong(cursor.getColumnIndex(timeColumn)).toString()
                details.setEventId(cursor.getInt(cursor.getColumnIndex(campaignIdColumn)).toString())
                details.setEventName(cursor.getString(cursor.getColumnIndex(campaignNameColumn)) ?: "")
                details.setEventType(cursor.getString(cursor.getColumnIndex(eventTypeColumn)))
                events.add(details)
            }
            cursor.close()
        }
        return events
    }

    private fun matches(payload: String, payloadMap: HashMap<String, Any>): Boolean {
        // Checked before parsing, so an empty map returns even a payload that is not JSON.
        if (payloadMap.isEmpty()) return true
        val json = try {
            JSONObject(payload)
        } catch (e: JSONException) {
            return false
        }
        // Both sides are compared as text. The number 5 in the map matches a payload value of 5 or
        // "5", and a JSON null matches only a map value whose text is "null".
        return payloadMap.all { (key, value) ->
            json.has(key) && json.get(key).toString() == value.toString()
        }
    }

    /**
     * Removes every event of the campaign, so isInAppShown and isInAppBlocked become false for it
     * afterwards.
     */
    fun deleteInAppCampaigns(campaignId: Int) {
        wrapper.delete(tableName, "$campaignIdColumn = ?", arrayOf(campaignId.toString()))
    }
}
