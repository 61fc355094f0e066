package com.pritanor.android.notification

import com.pritanor.android.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimplePushTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun smartechPushIsPostedAndStored() {
        TestSupport.receive(TestSupport.smartechMessage(TestSupport.smtPayload("trid-1")))

        val posted = TestSupport.notifications()
        assertEquals(1, posted.size)
        assertEquals("Title trid-1", TestSupport.title(posted[0]))
        assertEquals("Body trid-1", TestSupport.text(posted[0]))
        assertEquals(1, TestSupport.rows("SELECT * FROM pushNotification WHERE tr_id = ?", "trid-1").size)
    }
}
