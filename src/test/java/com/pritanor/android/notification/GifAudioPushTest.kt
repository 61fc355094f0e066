/*
 * Pushes GIF and audio notifications and checks how their media plays, re-posts and cleans up. The
 * recording shadow keeps every post so that GIF animation frames can be read back by the colour of
 * a pixel. The intent shadow copies broadcast extras at creation time, as the system does. Audio
 * plays through SMTMusicService, which the test starts by hand from the intent the library asked
 * to start, reusing one controller so later commands reach the same service. ShadowMediaPlayer's
 * create listener collects the players so their state can be asserted, and setUp clears the shared
 * post list before every test.
 */
package com.pritanor.android.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.pritanor.android.R
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.notifications
import com.pritanor.android.TestSupport.receive
import com.pritanor.android.TestSupport.rows
import com.pritanor.android.TestSupport.smartechMessage
import com.pritanor.android.TestSupport.smtPayload
import com.pritanor.android.TestSupport.url
import com.pritanor.android.notification.audio.SMTMusicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.shadows.util.DataSource
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GifAudioPushTest.RecordingNotificationManager::class, GifAudioPushTest.ParcelledPendingIntent::class])
class GifAudioPushTest {

    /** Keeps every posting: the GIF re-posts one id per frame from its player thread. */
    @Implements(NotificationManager::class)
    class RecordingNotificationManager : ShadowNotificationManager() {
        /**
         * Records before delegating, so posts keeps every call in order, including repeats of the
         * same id that the shadow's own map overwrites.
         */
        @Implementation
        override fun notify(tag: String?, id: Int, notification: Notification) {
            posts += id to notification
            super.notify(tag, id, notification)
        }
    }

    /** Keeps a broadcast's extras as they were when the PendingIntent was made, as the system does by parcelling them. */
    @Implements(PendingIntent::class)
    class ParcelledPendingIntent : ShadowPendingIntent() {
        companion object {
            /**
             * The round trip through a Parcel gives the PendingIntent its own copy of the intent,
             * so later changes the library makes to that intent do not reach it.
             */
            @Suppress("ACCIDENTAL_OVERRIDE")
            @JvmStatic
            @Implementation
            fun getBroadcast(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
                // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start.
                val parcel = Parcel.obtain().apply { intent.writeToParcel(this, 0); setDataPosition(0) }
                return ShadowPendingIntent.getBroadcast(context, requestCode, Intent.CREATOR.createFromParcel(parcel), flags)
            }
        }
    }

    companion object {
        /**
         * Kept in a companion object because the shadow instance cannot reach the test instance,
         * and a thread-safe list because the GIF player posts from another thread.
         */
        val posts = CopyOnWriteArrayList<Pair<Int, Notification>>()
        /**
         * The expected pixel colours of the three GIF frames, in order, as ARGB ints.
         */
        val RGB = listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt())
    }

    private val media = File(context.filesDir, "notification_media")
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        TestSupport.reset()
        posts.clear()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /**
     * Inflates a given notification's big content view, so a stored post can be inspected or
     * clicked even after it has been replaced.
     */
    private fun view(n: Notification, id: Int): View = n.bigContentView.apply(context, FrameLayout(context)).findViewById(id)

    private fun click(n: Notification, id: Int) = view(n, id).performClick().also { TestSupport.idle() }

    private fun icon(n: Notification) = shadowOf((view(n, R.id.audio_icon_play) as ImageView).drawable).createdFromResId

    /** The colours of the GIF frames posted so far, each run of one frame counted once. */
    private fun frames(): List<Int> = posts.mapNotNull { (_, n) ->
        n.bigContentView?.let { ((view(n, R.id.gif_image) as ImageView).drawable as BitmapDrawable).bitmap.getPixel(0, 0) }
    }.let { c -> c.filterIndexed { i, x -> i == 0 || c[i - 1] != x } }

    /**
     * True once the latest post has a big content view with the play icon visible, which these
     * tests take to mean the animation has finished and can be run again.
     */
    private fun playShows() =
        posts.lastOrNull()?.second?.takeIf { it.bigContentView != null }?.let { view(it, R.id.gif_icon_play).visibility } == View.VISIBLE

    private fun gifPush(trid: String, vararg extra: Pair<String, Any>) {
        val server = TestSupport.serve(mapOf("/a.gif" to TestSupport.resource("three_frames.gif")))
        receive(smartechMessage(smtPayload(trid, "gif", "mediaUrl" to server.url("/a.gif"), *extra)))
        // Waits for the first frame only, since frames() is non-empty after one post.
        TestSupport.idle { frames().isNotEmpty() }
        server.stop(0)
    }

    private fun audioPush(trid: String): Notification {
        val server = TestSupport.serve(mapOf("/a.wav" to TestSupport.resource("tone.wav")))
        receive(smartechMessage(smtPayload(trid, "audio", "mediaUrl" to server.url("/a.wav"), "deeplink" to "app://audio")))
        TestSupport.idle { notifications().isNotEmpty() }
        server.stop(0)
        // Registers a 200 ms duration with no preparation delay for the one downloaded file, so
        // the shadow player can prepare it. single() requires that exactly one media file exists.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.listFiles()!!.single().path), MediaInfo(200, 0))
        return notifications().single()
    }

    /** Runs the service start that the library asked for, as the system would. */
    private fun startService(controller: ServiceController<SMTMusicService>?): ServiceController<SMTMusicService> {
        // Takes the next start request, so each call consumes one request from the library.
        val intent = shadowOf(context).nextStartedService
        // The first call builds and creates the service, while later calls reuse the controller so
        // the same instance handles every command.
        return (controller?.withIntent(intent) ?: Robolectric.buildService(SMTMusicService::class.java, intent).create())
            .startCommand(0, 1)
    }

    @Test
    fun gifPostsEveryFrameInOrderUnderOneIdAndPlayRunsThemAgain() {
        gifPush("gif-1")
        TestSupport.idle { playShows() }
        assertTrue(playShows())
        assertEquals(RGB, frames())
        // Every frame is posted under one notification id.
        assertEquals(1, posts.map { it.first }.distinct().size)
        // Once a post carries the big content view, every later post does too.
        assertTrue(posts.dropWhile { it.second.bigContentView == null }.all { it.second.bigContentView != null })
        val last = posts.last().second
        posts.clear()
        // Clicking play on the final frame's view replays all three frames.
        click(last, R.id.gif_icon_play)
        TestSupport.idle { playShows() }
        assertTrue(playShows())
        assertEquals(RGB, frames())
    }

    @Test
    fun gifDownloadedWhileAnotherPlaysIsPostedWithItsOwnTextsAndTap() {
        val gate = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                gate.await(10, TimeUnit.SECONDS)
                val gif = TestSupport.resource("three_frames.gif")
                exchange.sendResponseHeaders(200, gif.size.toLong())
                exchange.responseBody.write(gif)
                exchange.close()
            }
            start()
        }
        receive(smartechMessage(smtPayload("gif-a", "gif", "mediaUrl" to slow.url("/a.gif"))))
        gifPush("gif-b")
        TestSupport.idle { playShows() }
        gate.countDown()
        // Waits until gif-a's notification appears beside gif-b's.
        TestSupport.idle { notifications().size == 2 }
        slow.stop(0)
        assertEquals(setOf("Title gif-a", "Title gif-b"), notifications().map { TestSupport.title(it) }.toSet())
        notifications().single { TestSupport.title(it) == "Title gif-a" }.contentIntent.send()
        TestSupport.idle()
        // One event row with campaign_id 13 carrying gif-a in its payload shows that the tap used
        // gif-a's own data, not that of the GIF playing.
        assertEquals(1, rows("SELECT * FROM events WHERE campaign_id = 13 AND payload LIKE ?", "%gif-a%").size)
    }

    @Test
    fun stickyGifBodyTapIsRecordedAndOpensTheDeepLinkAndCloseStopsDeletesAndCancels() {
        gifPush("gif-2", "spn" to "1", "deeplink" to "app://gif")
        // On a sticky GIF, the body tap is recorded and opens the deep link.
        notifications().single().contentIntent.send()
        TestSupport.idle()
        assertEquals(1, rows("SELECT * FROM events WHERE campaign_id = 13 AND payload LIKE ?", "%gif-2%").size)
        assertEquals("app://gif", shadowOf(context).nextStartedActivity.dataString)
        click(posts.last().second, R.id.gif_icon_close)
        posts.clear()
        // The condition never holds, so this just gives any late frame from the player thread time
        // to post.
        TestSupport.idle(1000) { false }
        // Nothing is re-posted after close, so the animation has stopped.
        assertTrue(posts.isEmpty() && notifications().isEmpty())
        assertEquals(0, media.list()!!.size)
    }

    @Test
    fun audioPlaysInTheForegroundPausesAndCloses() {
        val shown = audioPush("aud-1")
        assertEquals(R.drawable.ic_audio_play, icon(shown))
        click(shown, R.id.audio_icon_play)
        // The play click requested a service start, which this performs, after which the player is
        // running.
        val service = startService(null)
        assertEquals(State.STARTED, shadowOf(players.single()).state)
        // While playing, the service's foreground notification shows the pause icon.
        assertEquals(R.drawable.ic_audio_pause, icon(shadowOf(service.get()).lastForegroundNotification))
        click(notifications().single(), R.id.audio_icon_play)
        // Each click needs its own service start before the player's state changes.
        startService(service)
        assertEquals(State.PAUSED, shadowOf(players.single()).state)
        assertEquals(R.drawable.ic_audio_play, icon(notifications().single()))
        click(notifications().single(), R.id.audio_icon_close)
        startService(service)
        assertEquals(State.END, shadowOf(players.single()).state)
        // Close stops the player, lets the service stop itself, cancels the notification and
        // deletes the media.
        assertTrue(shadowOf(service.get()).isStoppedBySelf && notifications().isEmpty() && media.list()!!.isEmpty())
        // Close leaves exactly one event row with campaign_id 14 for this push.
        assertEquals(1, rows("SELECT * FROM events WHERE campaign_id = 14 AND payload LIKE ?", "%aud-1%").size)
    }

    @Test
    fun audioBodyTapIsRecordedOpensTheDeepLinkAndRemovesTheNotification() {
        audioPush("aud-2").contentIntent.send()
        TestSupport.idle()
        // The audio body tap is recorded under the same campaign_id 13 as the GIF body tap.
        assertEquals(1, rows("SELECT * FROM events WHERE campaign_id = 13 AND payload LIKE ?", "%aud-2%").size)
        assertEquals("app://audio", shadowOf(context).nextStartedActivity.dataString)
        assertTrue(notifications().isEmpty() && media.list()!!.isEmpty())
    }

    @Test
    fun swipingAwayStopsThePlayersAndDeletesTheMedia() {
        gifPush("gif-3")
        val gif = notifications().single()
        TestSupport.notificationManager.cancelAll() // the system's part of a swipe
        gif.deleteIntent.send()
        TestSupport.idle()
        posts.clear()
        // No posts arrive after the swipe, so the GIF player thread has stopped.
        TestSupport.idle(1000) { false }
        assertTrue(posts.isEmpty() && media.list()!!.isEmpty())
        val shown = audioPush("aud-3")
        click(shown, R.id.audio_icon_play)
        val service = startService(null)
        // The delete intent's stop request is only handled when the next service start is run.
        shown.deleteIntent.send()
        TestSupport.idle()
        startService(service)
        assertEquals(State.END, shadowOf(players.single()).state)
        assertTrue(media.list()!!.isEmpty())
    }

    @Test
    fun mediaThatCannotBeDownloadedIsPostedAsASimpleNotification() {
        // Port 1 refuses connections, so both downloads fail; the trid doubles as the type, so the
        // titles are "Title gif" and "Title audio".
        for (type in listOf("gif", "audio")) receive(smartechMessage(smtPayload(type, type, "mediaUrl" to "http://127.0.0.1:1/none")))
        TestSupport.idle { notifications().size == 2 }
        // Both fall back to the simple layout.
        assertEquals(setOf(R.layout.notification_simple_layout), notifications().map { it.bigContentView.layoutId }.toSet())
        assertEquals(setOf("Title gif", "Title audio"), notifications().map { TestSupport.title(it) }.toSet())
    }
}
