/*
 * One test drives NotificationChannelManager through a group and a channel. It reads them back,
 * checks that getValidChannelId keeps known ids and maps unknown ones to smtDefault, that received
 * pushes land on their named channel or on that default, and that deleting removes both the
 * channel and its group.
 */
package com.pritanor.android.notification.channel

import android.app.NotificationManager
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.receive
import com.pritanor.android.TestSupport.smartechMessage
import com.pritanor.android.TestSupport.smtPayload
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ChannelTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun channelsLiveInTheirGroupPushesUseThemAndUnknownIdsFallBackToTheDefault() {
        val manager = NotificationChannelManager.getInstance(WeakReference(TestSupport.context))
        manager.createChannelGroup("shop", "Shop")
        manager.createChannel(SMTNotificationChannel.Builder("sale", "Sale", NotificationManager.IMPORTANCE_HIGH)
            .setChannelDescription("Offers").setChannelGroupId("shop").setNotificationSound("tone").build())
        val sale = manager.getChannels()!!.single()
        // 4 is the value of IMPORTANCE_HIGH, read back as it was given.
        assertEquals(listOf("sale", "Sale", "Offers", "shop", 4), listOf(sale.id, sale.name, sale.description, sale.group, sale.importance))
        assertEquals(listOf("shop" to "Shop"), manager.getChannelGroups()!!.map { it.id to it.name })
        assertEquals(listOf("sale", "smtDefault"), listOf("sale", "none").map { manager.getValidChannelId(it) })
        // Only sale existed before, so looking up the unknown id is what created smtDefault.
        assertEquals(listOf("sale", "smtDefault"), manager.getChannels()!!.map { it.id }.sorted())

        receive(smartechMessage(smtPayload("c1", "simple", "aChannelId" to "sale")))
        receive(smartechMessage(smtPayload("c2", "simple", "aChannelId" to "gone")))
        // No runJobs is needed: these pushes are shown straight from receive, and the unknown
        // channel gone falls back to smtDefault.
        assertEquals(listOf("sale", "smtDefault"), TestSupport.notifications().map { it.channelId }.sorted())

        manager.deleteChannel("sale")
        manager.deleteChannelGroup("shop")
        // smtDefault survives when sale and its group are deleted.
        assertEquals(listOf("smtDefault"), manager.getChannels()!!.map { it.id })
        assertEquals(emptyList<String>(), manager.getChannelGroups()!!.map { it.id })
    }
}
