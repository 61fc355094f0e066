/*
 * Holds a single process-wide SQLiteDatabase handle and forwards raw SQL, queries, inserts,
 * updates and deletes to it unchanged. setDatabase must run before any other call, because until
 * then the lateinit field throws UninitializedPropertyAccessException.
 */
package com.pritanor.android.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * The one handle every table writes through. Each call goes straight to the SQLiteDatabase set last
 * through setDatabase, and its errors reach the caller.
 */
internal class DatabaseWrapper private constructor() {

    companion object {
        @Volatile
        private var instance: DatabaseWrapper? = null

        /**
         * The context is not used, so every caller shares the same instance whatever context it
         * passes.
         */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): DatabaseWrapper =
            instance ?: synchronized(DatabaseWrapper::class.java) {
                instance ?: DatabaseWrapper().also { instance = it }
            }
    }

    /**
     * Volatile, so a handle set on one thread is seen by calls on other threads. A later
     * setDatabase replaces the handle for every table at once.
     */
    @Volatile
    private lateinit var database: SQLiteDatabase

    fun setDatabase(db: SQLiteDatabase) {
        database = db
    }

    fun execute(sql: String) {
        database.execSQL(sql)
    }

    fun rawQuery(sql: String, args: Array<String>?): Cursor? {
        return database.rawQuery(sql, args)
    }

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long {
        return database.insert(table, nullColumnHack, values)
    }

    fun update(table: String, values: ContentValues, where: String?, args: Array<String>?): Int {
        return database.update(table, values, where, args)
    }

    fun delete(table: String, where: String?, args: Array<String>?): Int {
        return database.delete(table, where, args)
    }
}
