/*
 * Robolectric tests of every inbox row type (simple, image, GIF, audio and both carousels) as
 * InboxActivity shows them after fetching messages from a BackendStub, plus direct tests of the
 * row views and of InboxAudioPlayer. Messages are fed to the backend under the identity set in
 * preferences, the activity is built, and the test idles until the RecyclerView lays out one child
 * per message. Downloads, GIF playback and audio run asynchronously, so each assertion follows a
 * TestSupport.idle wait on the visible state. Audio goes through SMTInboxAudioPlayerService, which
 * the tests start by hand from the intent the row requested, with Robolectric's MediaPlayer shadow
 * doing the playback.
 */
package com.pritanor.android.inbox

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.pritanor.android.R
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.context
import com.pritanor.android.inbox.activity.InboxActivity
import com.pritanor.android.inbox.audio.GifMessageView
import com.pritanor.android.inbox.audio.ImageMessageView
import com.pritanor.android.inbox.audio.InboxAudioView
import com.pritanor.android.inbox.helpers.InboxAudioPlayer
import com.pritanor.android.inbox.helpers.SMTInboxAudioPlayerService
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration

/** Each row type of the inbox screen, fed by the backend stand-in. A tall screen lays out every row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class InboxRowsTest {

    /**
     * A fresh backend for each test, stopped in tearDown.
     */
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        TestSupport.reset()
        backend = BackendStub(0, File("src/test/resources/media"))
        // The base URL and the identity make the inbox fetch go to this backend for user ana.
        PreferenceManager.getInstance(context, null).setString("SMT_BASE_URL", backend.baseUrl())
        PreferenceManager.getInstance(context, null).setString("smt_user_identity", "ana")
    }

    @After
    fun tearDown() = backend.stop()

    private fun media(name: String) = backend.baseUrl() + "media/$name"

    /** Feeds one message per type, newest first, opens the inbox and returns its rows in that order. */
    private fun open(vararg messages: Pair<String, Array<Pair<String, Any>>>): List<View> {
        // Message i is published on day 15 - i of the same month, so the first argument is the
        // newest; since the list shows newest first, rows come back in argument order.
        messages.forEachIndexed { i, (type, extra) ->
            val payload = TestSupport.smtPayload(type, type, "status" to "sent", "deeplink" to "app://$type",
                "publishedDate" to "2024-01-${15 - i}T12:00:00", *extra)
            backend.addInboxMessage("ana", TestSupport.smartechPush(payload).toString())
        }
        val list = Robolectric.buildActivity(InboxActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.notifications_list)
        TestSupport.idle { list.childCount == messages.size }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun bitmap(row: View, id: Int) = (row.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap

    private fun click(row: View, id: Int) = row.findViewById<View>(id).performClick().also { TestSupport.idle() }

    /**
     * The data of the next started activity, but only if it is an ACTION_VIEW intent, which is how
     * deep links are opened.
     */
    private fun opened(): String? = shadowOf(context).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * Each width w names the image carousel(w - 10).png, which the tests expect to decode w pixels
     * wide, so a bitmap's width tells which item is shown: 11 means carousel1.png.
     */
    private fun carousel(vararg widths: Int) = "carousel" to JSONArray(widths.map { w ->
        JSONObject().put("imgTitle", "Item $w").put("imgMsg", "Msg $w").put("imgUrl", media("carousel${w - 10}.png")).put("imgDeeplink", "app://item/$w")
    })

    @Test
    fun simpleRowShowsItsTextsAndButtonsAndImageRowShowsTheDownloadedImage() {
        // Three buttons fill the left, middle and right action slots in that order.
        val buttons = JSONArray((1..3).map { JSONObject().put("actionName", "Act $it").put("actionDeeplink", "app://act/$it") })
        val (simple, image) = open("simple" to arrayOf("actionButton" to buttons), "image" to arrayOf("mediaUrl" to media("image.png")))

        assertEquals(listOf("Title simple", "Body simple"), listOf(text(simple, R.id.tv_simple_title), text(simple, R.id.tv_simple_message)))
        // The timestamp is formatted from publishedDate and shows the month and year.
        assertTrue(text(simple, R.id.tv_simple_timestamp).contains("Jan 2024"))
        val slots = listOf(R.id.tv_simple_left_action, R.id.tv_simple_middle_action, R.id.tv_simple_right_action)
        assertEquals(listOf("Act 1", "Act 2", "Act 3"), slots.map { text(simple, it) })
        // Clicking each slot opens its own button's deep link.
        assertEquals(listOf("app://act/1", "app://act/2", "app://act/3"), slots.map { click(simple, it); opened() })

        assertEquals("Title image", text(image, R.id.tv_image_title))
        // The image appears only after its download, so the test waits for the 8-pixel-wide
        // bitmap.
        TestSupport.idle { bitmap(image, R.id.iv_image_view)?.width == 8 }
        assertEquals(8, bitmap(image, R.id.iv_image_view)?.width)
        assertEquals(View.GONE, image.findViewById<View>(R.id.loadingProgressBar).visibility)
    }

    @Test
    fun gifRowShowsTheFirstFrameThenPlaysAndAudioRowPlaysTheTone() {
        val (gif, audio) = open("gif" to arrayOf("mediaUrl" to media("three_frames.gif")), "audio" to arrayOf("mediaUrl" to media("tone.wav")))
        val shown = { bitmap(gif, R.id.iv_gif_image_view)?.getPixel(0, 0) }
        val play = gif.findViewById<View>(R.id.iv_gif_play_icon)
        // Before play, the row shows the GIF's first frame, red at the top-left corner, with the
        // play icon visible.
        TestSupport.idle { shown() == 0xFFFF0000.toInt() && play.visibility == View.VISIBLE }
        assertEquals(0xFFFF0000.toInt() to View.VISIBLE, shown() to play.visibility)
        val frames = mutableListOf<Int?>()
        play.performClick()
        // Records the corner colour each time it changes, until the play icon shows again at the
        // end of playback.
        TestSupport.idle { shown().let { if (frames.lastOrNull() != it) frames += it }; play.visibility == View.VISIBLE }
        // Counting from the first red, playback steps through the three frames once each, in
        // order.
        assertEquals(listOf(0xFFFF0000, 0xFF00FF00, 0xFF0000FF).map { it.toInt() }, frames.drop(frames.indexOf(0xFFFF0000.toInt())))

        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer created, so the single one can be inspected below.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        click(audio, R.id.play_pause)
        // The play tap first downloads the clip, then asks for the service to start.
        val intent = started()
        // The seek bar animates each step; an unpaused Choreographer would advance the clock through the whole tone.
        ShadowChoreographer.setPaused(true)
        val path = intent.getParcelableExtra<SMTNotificationData>("Notification")!!.mMediaLocalPath!!
        // Gives the shadow player a 10 000 ms duration and no preparation delay for the downloaded
        // file, so it can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(10_000, 0))
        // Robolectric records a startService call without running the service, so it is built and
        // started by hand with the row's intent.
        val service = Robolectric.buildService(SMTInboxAudioPlayerService::class.java, intent).create().startCommand(0, 1)
        // 250 ms of main-looper time lets playback begin and the seek bar take its first steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        val player = shadowOf(players.single())
        assertEquals(DataSource.toDataSource(path) to State.STARTED, player.dataSource to player.state)
        val seek = audio.findViewById<SeekBar>(R.id.seek_bar)
        assertEquals(10_000, seek.max)
        // The seek bar's maximum is the clip's duration, and its progress has moved past zero
        // without passing the player's position.
        assertTrue(seek.progress in 1..players.single().currentPosition)

        click(audio, R.id.play_pause)
        // The second tap asks for another start; delivering it to the same service pauses the
        // player.
        service.withIntent(started()).startCommand(0, 2)
        assertEquals(State.PAUSED, player.state)
    }

    /** The next service start the row asked for, once its download has finished. */
    private fun started(): Intent {
        var intent: Intent? = null
        // Polls until the row has asked for a service start, then checks that the start targets
        // the audio player service.
        TestSupport.idle { shadowOf(context).nextStartedService?.also { intent = it } != null }
        assertEquals(SMTInboxAudioPlayerService::class.java.name, intent!!.component!!.className)
        return intent!!
    }

    @Test
    fun carouselArrowsPageTheItemsAndAnItemTapOpensItsDeepLink() {
        // The landscape row shows one item at a time and the portrait row shows two.
        val (landscape, portrait) = open("carousel_landscape" to arrayOf(carousel(11, 12, 13)), "carousel_portrait" to arrayOf(carousel(11, 12, 13, 14)))
        val landscapeShows = { text(landscape, R.id.tv_landscape_carousel_image_title) to bitmap(landscape, R.id.iv_landscape_carousel_image)?.width }
        TestSupport.idle { landscapeShows().second == 11 }
        assertEquals("Item 11" to 11, landscapeShows())
        click(landscape, R.id.iv_landscape_carousel_right_arrow)
        assertEquals("Item 12" to 12, landscapeShows())
        // Paging wraps around: from item 12, two left taps go to 11 and then round to 13.
        click(landscape, R.id.iv_landscape_carousel_left_arrow)
        click(landscape, R.id.iv_landscape_carousel_left_arrow)
        assertEquals("Item 13" to 13, landscapeShows())
        // A tap on the shown image opens that item's deep link.
        click(landscape, R.id.iv_landscape_carousel_image)
        assertEquals("app://item/13", opened())

        val pair = { listOf(R.id.tv_portrait_left_carousel_title, R.id.tv_portrait_right_carousel_title).map { text(portrait, it) } +
            listOf(R.id.iv_portrait_left_carousel_image, R.id.iv_portrait_right_carousel_image).map { bitmap(portrait, it)?.width.toString() } }
        // The compared values are the two titles followed by the two image widths; the test waits
        // until the left image has loaded.
        TestSupport.idle { pair()[2] == "11" }
        assertEquals(listOf("Item 11", "Item 12", "11", "12"), pair())
        // The right arrow pages two items at a time, to items 13 and 14.
        click(portrait, R.id.iv_portrait_right_carousel_arrow)
        assertEquals(listOf("Item 13", "Item 14", "13", "14"), pair())
        // A tap on the right half opens the right item's deep link.
        click(portrait, R.id.ll_portrait_right_carousel_layout)
        assertEquals("app://item/14", opened())
    }

    @Test
    fun arrowTapPagesWithoutStartingTheApp() {
        val launcher = ComponentName(context, "app.Main")
        // Registers a launcher activity, so a tap that started the app would show up as a started
        // activity.
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val (row) = open("carousel_landscape" to arrayOf(carousel(11, 12)))

        click(row, R.id.iv_landscape_carousel_right_arrow)

        assertEquals("Item 12", text(row, R.id.tv_landscape_carousel_image_title))
        // Paging happens inside the row: no activity is started, neither the launcher nor a deep
        // link.
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun aRefreshedCarouselRowHoldsOneCardWithItsFirstItem() {
        // Set before the second fetch, as InboxTest's refresh test also does.
        PreferenceManager.getInstance(context, null).setInt("is_auto_fetch_location_inbox", 1)
        val (row) = open("carousel_landscape" to arrayOf(carousel(11, 12)))
        // Moves the row to item 12, so showing the first item again proves the row was rebound.
        click(row, R.id.iv_landscape_carousel_right_arrow)

        InboxManager.getInstance(WeakReference(context)).fetchInbox(null, 2)
        // Waits for the second inbox request and for the rebound row to show item 11 again.
        TestSupport.idle { backend.requests("/app/v1/inbox") == 2 && text(row, R.id.tv_landscape_carousel_image_title) == "Item 11" }

        // Rebinding replaces the card instead of adding a second one beside it.
        assertEquals(1, (row as ViewGroup).childCount)
        assertEquals("Item 11", text(row, R.id.tv_landscape_carousel_image_title))
    }

    @Test
    fun anEmptyOrMissingCarouselListBindsAnEmptyRow() {
        val rows = open("carousel_landscape" to arrayOf(), "carousel_portrait" to arrayOf("carousel" to JSONArray()))

        // Neither a missing carousel key nor an empty array adds any card to the row.
        assertEquals(listOf(0, 0), rows.map { (it as ViewGroup).childCount })
    }

    /**
     * A minimal notification: url gives a row something to download, and path points at a file
     * already on disk.
     */
    private fun data(trid: String, type: String, url: String? = null, path: String? = null) =
        SMTNotificationData().apply { mTrid = trid; mNotificationType = type; mMediaUrl = url; mMediaLocalPath = path }

    @Test
    fun aDownloadEndingAfterItsRowIsBoundAgainClearsItsNotificationsFlag() {
        val image = data("i", "image", media("image.png"))
        val gif = data("g", "gif", media("missing.gif"))
        val audio = data("a", "audio", media("tone.wav"))
        // Each view is bound to a downloading item and then rebound at once to another, so its
        // first download ends after the row has moved on.
        ImageMessageView(context, null).apply { setNotificationData(image); setNotificationData(data("i2", "image")) }
        GifMessageView(context, null).apply { setNotificationData(gif); setNotificationData(data("g2", "gif")) }
        InboxAudioView(context, null).apply {
            setNotificationData(audio)
            // The audio row starts its download only on the play tap.
            findViewById<View>(R.id.play_pause).performClick()
            setNotificationData(data("a2", "audio"))
        }

        // Every first item's in-progress flag must still be cleared, including the GIF's, whose
        // download fails.
        TestSupport.idle { listOf(image, gif, audio).none { it.mIsDownloadInProgress } }
        assertEquals(listOf(false, false, false), listOf(image, gif, audio).map { it.mIsDownloadInProgress })
    }

    @Test
    fun aGifRowBoundAgainStopsThePlayingGif() {
        val path = File("src/test/resources/media/three_frames.gif").absolutePath
        val view = GifMessageView(context, null)
        val play = view.findViewById<View>(R.id.iv_gif_play_icon)
        view.setNotificationData(data("a", "gif", path = path))
        TestSupport.idle { play.visibility == View.VISIBLE }
        play.performClick()

        // Rebinding while playing, then letting a second pass: a GIF still playing would have
        // moved the picture past its first, red frame.
        view.setNotificationData(data("b", "gif", path = path))
        TestSupport.idle(1000) { false }

        assertEquals(0xFFFF0000.toInt(), bitmap(view, R.id.iv_gif_image_view)?.getPixel(0, 0))
    }

    /**
     * The shared clip for the player tests, with a local path and no URL.
     */
    private val tone = data("t", "audio", path = File("src/test/resources/media/tone.wav").absolutePath)

    /** The inbox player over tone.wav, and the media players it creates. */
    private fun player(): Pair<InboxAudioPlayer, List<MediaPlayer>> {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // A 10 000 ms duration and no preparation delay for this path, so the shadow player can
        // prepare the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.mMediaLocalPath), MediaInfo(10_000, 0))
        return InboxAudioPlayer(context) to players
    }

    /**
     * END is the state a shadow MediaPlayer reaches after release().
     */
    private fun List<MediaPlayer>.states() = map { shadowOf(it).state }

    @Test
    fun aPausedClipIsReleasedWhenStoppedOrWhenAnotherPlays() {
        val (player, players) = player()
        val other = data("u", "audio", path = tone.mMediaLocalPath)
        player.play(tone)
        TestSupport.idle()
        player.pause(tone)
        // Playing another clip while one is paused releases the paused player first.
        player.play(other)
        TestSupport.idle()
        assertEquals(listOf(State.END, State.STARTED), players.states())

        player.pause(other)
        // Stopping a paused clip releases its player too.
        player.stop(other)
        assertEquals(listOf(State.END, State.END), players.states())
    }

    @Test
    fun playTappedAgainWhilePreparingReleasesTheFirstPlayer() {
        val (player, players) = player()
        player.play(tone)
        // The second play comes before the first player has prepared, since nothing has idled yet.
        player.play(tone)
        TestSupport.idle()

        // The first player is released, and only the second one starts.
        assertEquals(listOf(State.END, State.STARTED), players.states())
    }

    @Test
    fun aPlaybackErrorReleasesThePlayer() {
        val (player, players) = player()
        player.play(tone)
        TestSupport.idle()

        // Simulates the media player reporting a playback error.
        shadowOf(players.single()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)

        assertEquals(listOf(State.END), players.states())
    }
}
