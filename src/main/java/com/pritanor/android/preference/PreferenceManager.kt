/*
 * Wraps one private SharedPreferences file with typed getters and setters, and getInstance picks
 * which file. Each setter opens its own editor and applies it, so two setter calls are two
 * separate writes and never one atomic batch. A getter whose key holds a value of another type
 * throws the platform's ClassCastException.
 */
package com.pritanor.android.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * The library's key-value settings, kept in one SharedPreferences file. Writes are applied at once
 * in memory and saved to disk in the background.
 */
class PreferenceManager private constructor(context: Context, name: String) {

    companion object {
        private const val DEFAULT_FILE_NAME = "smt_preferences"

        /**
         * A null name opens the library's default file. The platform caches the file per name, so
         * every instance for one name sees the same values.
         */
        fun getInstance(context: Context, name: String?): PreferenceManager {
            return PreferenceManager(context, name ?: DEFAULT_FILE_NAME)
        }
    }

    /**
     * The application context is preferred so that the instance does not keep an Activity alive;
     * the passed context is the fallback when it has none.
     */
    private val preferences: SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String, default: String = ""): String {
        // The platform getter is nullable, and the elvis keeps this result non-null.
        return preferences.getString(key, default) ?: default
    }

    fun getInt(key: String, default: Int = 0): Int {
        return preferences.getInt(key, default)
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return preferences.getBoolean(key, default)
    }

    fun getLong(key: String, default: Long): Long {
        return preferences.getLong(key, default)
    }

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun setInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun setBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun setLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }
}
