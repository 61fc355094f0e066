/*
 * Lazily builds one process-wide tracker that detects profile changes by comparing an MD5 of
 * identity plus profile data with the last hash kept in preferences. getInstance uses
 * double-checked locking on the class, and the first creation also wires the shared
 * PreferenceManager, which setStorage can later replace. Every call reads the same companion
 * storage, so a null storage makes each update report a change without persisting anything.
 */
package com.pritanor.android.instance

import android.content.Context
import com.pritanor.android.preference.PreferenceManager
import com.pritanor.android.utility.hash.HashUtil
import java.lang.ref.WeakReference

class UserProfileTracker private constructor(context: WeakReference<Context>) {

    companion object {
        @Volatile
        private var instance: UserProfileTracker? = null
        private var storage: PreferenceManager? = null

        private fun setInstance(appInstance: UserProfileTracker?) {
            instance = appInstance
        }

        private fun getInstance(): UserProfileTracker? = this.instance

        fun getInstance(context: WeakReference<Context>): UserProfileTracker {
            return getInstance() ?: synchronized(UserProfileTracker::class.java) {
                return getInstance() ?: createInstance(context).also {
                    setInstance(it)
                }
            }
        }

        private fun createInstance(context: WeakReference<Context>): UserProfileTracker {
            // If the context has already been cleared, storage stays as it was and the tracker is
            // still created.
            context.get()?.let {
                setStorage(PreferenceManager.getInstance(it, null))
            }
            return UserProfileTracker(context)
        }

        fun setStorage(storage: PreferenceManager?) {
            this.storage = storage
        }
    }


    /**
     * Stores a hash of the user identity and profile data; returns true when it differs from the stored one.
     */
    fun updateUserProfile(userProfileData: HashMap<String, Any?>): Boolean {
        val oldHash = storage?.getString("smt_user_profile_md5_hash") ?: ""
        val identity = storage?.getString("smt_user_identity") ?: ""
        val newHash = HashUtil.md5("$identity;$userProfileData")
        // Only the hash is written back. Identity is read but never stored here, so a changed
        // identity alone also yields true.
        if (oldHash != newHash) {
            storage?.setString("smt_user_profile_md5_hash", newHash)
            return true
        }
        return false
    }
}
