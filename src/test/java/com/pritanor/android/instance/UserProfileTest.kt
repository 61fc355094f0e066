/*
 * Checks that the profile tracker reports true only when the profile's hash differs from the MD5
 * it last saved in preferences.
 */
package com.pritanor.android.instance

import com.pritanor.android.TestSupport
import com.pritanor.android.preference.PreferenceManager
import com.pritanor.android.utility.hash.HashUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun profileUpdateReportsOnlyChanges() {
        val tracker = UserProfileTracker.getInstance(WeakReference(TestSupport.context))
        val profile = hashMapOf<String, Any?>("name" to "Ada", "age" to 36)
        assertTrue(tracker.updateUserProfile(profile))
        // The saved hash is the MD5 of ";" followed by the map's toString.
        assertEquals(HashUtil.md5(";$profile"),
            PreferenceManager.getInstance(TestSupport.context, null).getString("smt_user_profile_md5_hash"))
        // An equal copy of the map hashes the same, so the update reports false.
        assertFalse(tracker.updateUserProfile(HashMap(profile)))
        assertTrue(tracker.updateUserProfile(hashMapOf("name" to "Ada", "age" to 37)))
        PreferenceManager.getInstance(TestSupport.context, null).setString("smt_user_identity", "ada@example.com")
        // The map is unchanged, yet setting smt_user_identity makes the update report true again,
        // so the stored identity takes part in what is compared.
        assertTrue(tracker.updateUserProfile(hashMapOf("name" to "Ada", "age" to 37)))
    }
}
