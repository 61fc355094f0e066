/*
 * Keeps the ids of saved geofence groups, one row each, with save, lookup and delete by id. A row
 * holds nothing but the id, so getGroup rebuilds a group from the id alone.
 */
package com.pritanor.android.database

import android.content.ContentValues
import com.pritanor.android.geofence.GeoFenceGroup

/**
 * Stored geofence groups, one row per group id.
 */
internal class GeoFenceGroupTable(private val wrapper: DatabaseWrapper) : BaseTable(wrapper) {

    private val idColumn = "group_id"
    private val tableName = "geoFenceGroup"

    fun createTable() {
        execute("CREATE TABLE IF NOT EXISTS $tableName ( $idColumn TEXT PRIMARY KEY )")
    }

    /**
     * A database from a version without this table gets it here.
     */
    fun onUpgrade(oldVersion: Int, newVersion: Int) {
        createTable()
    }

    /**
     * A group saved again replaces its row.
     */
    fun saveGroup(group: GeoFenceGroup) {
        // Deleting first lets the insert succeed for a group that is already stored. Otherwise the
        // primary key would reject a second row with the same id.
        wrapper.delete(tableName, "$idColumn = ?", arrayOf(group.id))
        val values = ContentValues()
        values.put(idColumn, group.id)
        wrapper.insert(tableName, null, values)
    }

    fun getGroup(id: String): GeoFenceGroup? {
        val cursor = query("SELECT $idColumn FROM $tableName WHERE $idColumn = ?", arrayOf(id))
        var group: GeoFenceGroup? = null
        if (cursor != null && cursor.moveToFirst()) {
            group = GeoFenceGroup(cursor.getString(0))
        }
        cursor?.close()
        return group
    }

    /**
     * Removes the group row only; its geofences stay in the geofence table. A null id deletes
     * nothing.
     */
    fun deleteGroup(id: String?) {
        if (id == null) return
        wrapper.delete(tableName, "$idColumn = ?", arrayOf(id))
    }
}
