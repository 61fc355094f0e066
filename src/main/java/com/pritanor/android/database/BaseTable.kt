/*
 * Base class for table helpers. Each method forwards a SQL string or a table name to the shared
 * DatabaseWrapper, and clearTable calls delete with no where clause and no arguments.
 */
package com.pritanor.android.database

import android.database.Cursor

internal abstract class BaseTable(private val dbWrapper: DatabaseWrapper) {
    fun execute(query: String) {
        dbWrapper.execute(query)
    }

    fun query(query: String, selectionArgs: Array<String>?): Cursor? {
        return dbWrapper.rawQuery(query, selectionArgs)
    }

    fun rawQuery(query: String): Cursor? {
        return dbWrapper.rawQuery(query, null)
    }

    fun clearTable(tableName: String) {
        dbWrapper.delete(tableName, null, null)
    }

}
