/*
 * Keeps one process-wide SQLite helper for the "NCSmartech" database at schema version 3. It holds
 * one shared writable connection and six table objects that all go through a single
 * DatabaseWrapper. getInstance builds the helper on first use; building opens the connection,
 * which lets SQLiteOpenHelper run onCreate or onUpgrade, and then rebuilds the tables around the
 * kept connection. The table objects live in the companion and are shared by every instance, so
 * the getters work only after one of these paths has assigned them. close clears the instance and
 * the connection, so the next getInstance starts over.
 */
package com.pritanor.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.lang.ref.WeakReference

/** @suppress */
internal class SmartechDatabase private constructor(private val contextRef : WeakReference<Context>) : SQLiteOpenHelper(contextRef.get(),"NCSmartech",null,3) {

    companion object {

        @Volatile private var instance: SmartechDatabase? = null

        @Volatile private var database:SQLiteDatabase? = null

        private lateinit var mNotificationTable: NotificationTable
        private lateinit var mEventTable: EventTable
        private lateinit var mInAppRulesTable: InAppRulesTable
        private lateinit var mAppInboxTable: InboxTable
        private lateinit var mGeoFenceGroupTable: GeoFenceGroupTable
        private lateinit var mGeoFenceTable: GeoFenceTable

        private fun buildInstance(context: Context): SmartechDatabase {

            val instance = SmartechDatabase(WeakReference(context))

            // Opening the writable database is what makes SQLiteOpenHelper call onCreate for a new
            // file or onUpgrade for an older version, so tables exist before they are wrapped
            // below.
            ensureDatabase(instance)

            // Runs after ensureDatabase so the tables and the wrapper end up using the connection
            // kept in database, not only the one handed to a callback.
            initTables(context)

            val databaseWrapper = DatabaseWrapper.getInstance(context)
            databaseWrapper.setDatabase(database!!)

            return instance
        }

        private fun initTables(context: Context) {
            val databaseWrapper = DatabaseWrapper.getInstance(context)
            // On a first build during onUpgrade, database is still null, so the wrapper keeps the
            // connection the callback gave it.
            database?.let { databaseWrapper.setDatabase(it) }
            mNotificationTable = NotificationTable(databaseWrapper)
            mEventTable = EventTable(databaseWrapper)
            mInAppRulesTable = InAppRulesTable(databaseWrapper)
            mAppInboxTable = InboxTable(databaseWrapper)
            mGeoFenceGroupTable = GeoFenceGroupTable(databaseWrapper)
            mGeoFenceTable = GeoFenceTable(databaseWrapper)
        }

        // Opens the writable database when none is held or the held one was closed
        private fun ensureDatabase(helper: SmartechDatabase) {
            if (database == null) {
                database = helper.writableDatabase
            }
            // A held connection that was closed is replaced by reopening through the same helper.
            database?.let {
                if (!it.isOpen) {
                    database = helper.writableDatabase
                }
            }
        }

        /**
         * The first read skips the lock; the second check inside the lock ensures two racing
         * threads build only one helper.
         */
        fun getInstance(context: Context): SmartechDatabase =
            instance ?: synchronized(SmartechDatabase::class.java) {
                var current: SmartechDatabase? = instance
                if (current == null) {
                    val created = buildInstance(context)
                    instance = created
                    current = created
                }
                current
            }
    }

    val notificationTable: NotificationTable
        get() = mNotificationTable

    val inAppRulesTable: InAppRulesTable
        get() = mInAppRulesTable

    val eventTable: EventTable
        get() = mEventTable

    val appInboxTable: InboxTable
        get() = mAppInboxTable

    val geoFenceGroupTable: GeoFenceGroupTable
        get() = mGeoFenceGroupTable

    val geoFenceTable: GeoFenceTable
        get() = mGeoFenceTable

    /**
     * Runs inside writableDatabase only when the database file does not exist yet; if the weak
     * context is already gone, no table is created.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        val context = contextRef.get()

        if (sqLiteDatabase != null && context != null) {
            val databaseWrapper = DatabaseWrapper.getInstance(context)
            databaseWrapper.setDatabase(sqLiteDatabase)

            mNotificationTable = NotificationTable(databaseWrapper)
            mEventTable = EventTable(databaseWrapper)
            mInAppRulesTable = InAppRulesTable(databaseWrapper)
            mAppInboxTable = InboxTable(databaseWrapper)
            mGeoFenceGroupTable = GeoFenceGroupTable(databaseWrapper)
            mGeoFenceTable = GeoFenceTable(databaseWrapper)

            mNotificationTable.createTable()
            mEventTable.createTable()
            mInAppRulesTable.createTable()
            mAppInboxTable.createTable()
            mGeoFenceGroupTable.createTable()
            mGeoFenceTable.createTable()
        }
    }

    /**
     * For example, opening a version 2 file gives oldVersion 2 and newVersion 3, and each table
     * gets both numbers to apply its own steps.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        val context = contextRef.get()

        if (sqLiteDatabase != null && context != null) {
            val databaseWrapper = DatabaseWrapper.getInstance(context)
            databaseWrapper.setDatabase(sqLiteDatabase)

            initTables(context)

            mNotificationTable.upgradeTable(oldVersion, newVersion)
            mEventTable.onUpgrade(oldVersion, newVersion)
            mInAppRulesTable.onUpgrade(oldVersion, newVersion)
            mAppInboxTable.onUpgrade(oldVersion, newVersion)
            mGeoFenceGroupTable.onUpgrade(oldVersion, newVersion)
            mGeoFenceTable.onUpgrade(oldVersion, newVersion)
        }
    }

    /**
     * Clearing instance first makes the next getInstance build a new helper and open a fresh
     * connection.
     */
    override fun close() {
        instance = null
        database?.close()
        database = null
    }
}
