/*
 * Stores geofence circles, each under a unique geofence id and tagged with its group's id, and
 * finds those that contain a point or match a list of ids. Saving deletes any row with the same
 * geofence id and inserts a new one, so a re-saved geofence gets a new, larger row id. The maps
 * from getGeofencesNear and getGeofencesByIds are keyed by that row id, so a key can change across
 * saves. readDetails turns the current cursor row into a GeoFenceDetails on every read.
 */
package com.pritanor.android.database

import android.content.ContentValues
import android.database.Cursor
import android.location.Location
import com.pritanor.android.geofence.GeoFence
import com.pritanor.android.geofence.GeoFenceDetails
import com.pritanor.android.geofence.GeoFenceGroup

/**
 * Stored geofences, one row per geofence id, each with the id of the group it was saved under.
 * The maps returned here are keyed by the row id.
 */
internal class GeoFenceTable(private val wrapper: DatabaseWrapper) : BaseTable(wrapper) {

    private val rowIdColumn = "_id"
    private val idColumn = "geofence_id"
    private val groupIdColumn = "group_id"
    private val latitudeColumn = "latitude"
    private val longitudeColumn = "longitude"
    private val radiusColumn = "radius"
    private val tableName = "geoFence"

    fun createTable() {
        execute(
            "CREATE TABLE IF NOT EXISTS $tableName ( " +
                    "$rowIdColumn INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$idColumn TEXT NOT NULL UNIQUE, " +
                    "$groupIdColumn TEXT NOT NULL, " +
                    "$latitudeColumn REAL NOT NULL, " +
                    "$longitudeColumn REAL NOT NULL, " +
                    "$radiusColumn REAL NOT NULL " +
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
     * Each geofence is stored under the given group; one saved again replaces its row.
     */
    fun saveGeofences(group: GeoFenceGroup, geoFences: ArrayList<GeoFence>) {
        for (geoFence in geoFences) {
            // The delete is needed because geofence_id is UNIQUE. Without it, the insert for a
            // known id would fail and the old row would stay with its old group.
            wrapper.delete(tableName, "$idColumn = ?", arrayOf(geoFence.id))
            val values = ContentValues()
            values.put(idColumn, geoFence.id)
            // The group comes from the argument, so re-saving a geofence under another group moves
            // it to that group.
            values.put(groupIdColumn, group.id)
            values.put(latitudeColumn, geoFence.latitude)
            values.put(longitudeColumn, geoFence.longitude)
            values.put(radiusColumn, geoFence.radius)
            wrapper.insert(tableName, null, values)
        }
    }

    fun getGeofence(id: String): GeoFence? {
        val cursor = query("SELECT * FROM $tableName WHERE $idColumn = ?", arrayOf(id))
        var geoFence: GeoFence? = null
        if (cursor != null && cursor.moveToFirst()) {
            val details = readDetails(cursor)
            // The group id read with the row is dropped, because GeoFence carries only the id,
            // position and radius.
            geoFence = GeoFence(details.id, details.latitude, details.longitude, details.radius)
        }
        cursor?.close()
        return geoFence
    }

    /**
     * A null id deletes nothing.
     */
    fun deleteGeofence(id: String?) {
        if (id == null) return
        wrapper.delete(tableName, "$idColumn = ?", arrayOf(id))
    }

    /**
     * The geofences whose circle holds the given point, nearest centre first.
     */
    fun getGeofencesNear(lat: Double, lng: Double): Map<Int, GeoFenceDetails>? {
        val distances = ArrayList<Triple<Int, GeoFenceDetails, Float>>()
        val result = FloatArray(1)
        // Reads and measures every stored geofence, so the cost grows with the size of the table.
        val cursor = rawQuery("SELECT * FROM $tableName")
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val details = readDetails(cursor)
                // distanceBetween writes the distance in metres into result[0], which is then
                // compared directly with the stored radius.
                Location.distanceBetween(lat, lng, details.latitude, details.longitude, result)
                // The check is inclusive: with radius 100, a point 100.0 m away is inside and one
                // 100.5 m away is not.
                if (result[0] <= details.radius) {
                    distances.add(Triple(cursor.getInt(cursor.getColumnIndex(rowIdColumn)), details, result[0]))
                }
            }
            cursor.close()
        }
        val near = LinkedHashMap<Int, GeoFenceDetails>()
        // sortedBy is stable, so equal distances keep the cursor's order. The LinkedHashMap keeps
        // the sorted order for callers that iterate over it.
        distances.sortedBy { it.third }.forEach { near[it.first] = it.second }
        return near
    }

    /**
     * The stored geofences among the given ids, in row order; unknown ids are skipped.
     */
    fun getGeofencesByIds(ids: List<String>): Map<Int, GeoFenceDetails>? {
        // Each id gets its own placeholder, so ["a", "b"] gives IN (?,?). Duplicate ids still
        // yield one entry per stored row.
        val placeholders = ids.joinToString(",") { "?" }
        val cursor = query(
            "SELECT * FROM $tableName WHERE $idColumn IN ($placeholders) ORDER BY $rowIdColumn",
            ids.toTypedArray()
        )
        val geoFences = LinkedHashMap<Int, GeoFenceDetails>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                geoFences[cursor.getInt(cursor.getColumnIndex(rowIdColumn))] = readDetails(cursor)
            }
            cursor.close()
        }
        return geoFences
    }

    /**
     * The given ids that are stored, in the order given.
     */
    fun filterGeofenceIds(ids: List<String>): List<String>? {
        val placeholders = ids.joinToString(",") { "?" }
        val cursor = query(
            "SELECT $idColumn FROM $tableName WHERE $idColumn IN ($placeholders)",
            ids.toTypedArray()
        )
        val stored = HashSet<String>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                stored.add(cursor.getString(0))
            }
            cursor.close()
        }
        // Filtering the input rather than the cursor keeps the caller's order and duplicates:
        // ["b", "x", "b"] with only b stored gives ["b", "b"].
        return ids.filter { it in stored }
    }

    /**
     * Looks columns up by name, so it works with any SELECT that includes these five columns,
     * whatever their order.
     */
    private fun readDetails(cursor: Cursor): GeoFenceDetails {
        return GeoFenceDetails(
            cursor.getString(cursor.getColumnIndex(idColumn)),
            cursor.getString(cursor.getColumnIndex(groupIdColumn)),
            cursor.getDouble(cursor.getColumnIndex(latitudeColumn)),
            cursor.getDouble(cursor.getColumnIndex(longitudeColumn)),
            cursor.getFloat(cursor.getColumnIndex(radiusColumn))
        )
    }
}
