/*
 * Robolectric tests of the media layer: GifPlayer decoding and stopping, FileCache writes and
 * clearing, LocalMediaLoader reads, and MediaDownloader and FileDownloader fetching from a local
 * server. The GIF test builds its own file, using lzw to encode tiny 1x4 frames and play to read
 * back the first column of every frame delivered. The download tests serve fixture files through
 * TestSupport.serve and then inspect the paths and statuses written back onto the notification
 * models. setUp resets shared test state so files and records from one test never reach the next.
 */
package com.pritanor.android.download

import android.graphics.Bitmap
import android.os.Looper
import com.pritanor.android.TestSupport
import com.pritanor.android.TestSupport.context
import com.pritanor.android.TestSupport.url
import com.pritanor.android.notification.gif.GifPlayer
import com.pritanor.android.notification.models.SMTCarouselItemData
import com.pritanor.android.notification.models.SMTNotificationData
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {

    @Before
    fun setUp() = TestSupport.reset()

    /** Plays [gif], stopping from onFrame after [stopAfter] frames; returns each frame's column x = 0. */
    private fun play(gif: ByteArray?, stopAfter: Int = 0): List<List<Int>> {
        val player = GifPlayer()
        // A thread-safe list, because playback runs asynchronously (the test waits on isPlaying)
        // while this thread later reads the frames.
        val frames = CopyOnWriteArrayList<Bitmap>()
        player.setFrameListener(object : GifPlayer.FrameListener {
            // With the default stopAfter of 0 the size never equals it after an add, so playback
            // runs to the end; stopAfter = 1 stops inside the first callback.
            override fun onFrame(frame: Bitmap?) { frames += frame!!; if (frames.size == stopAfter) player.stop() }
        })
        player.setSource(gif)
        player.start()
        TestSupport.idle { !player.isPlaying() }
        // The delay gives a frame sent after stop time to arrive, so the frame count below would
        // include it.
        Thread.sleep(400) // longer than a frame's delay: a frame after the end would arrive now
        // Each frame becomes the colours down column 0, one ARGB Int per row, so a 1x4 frame
        // yields four values.
        return frames.map { b -> List(b.height) { b.getPixel(0, it) } }
    }

    /** A 1x4 frame's LZW data (code size 2): a clear code before each pixel keeps every code 3 bits wide. */
    private fun lzw(vararg pixels: Int): ByteArray {
        // Each pixel index is preceded by the clear code 4, and the end code 5 closes the stream;
        // with code size 2, each clear resets the width to 3 bits, so no code ever grows. For
        // lzw(1, 1, 1, 1) the list is 4,1,4,1,4,1,4,1,5, nine codes.
        val codes = pixels.flatMap { listOf(4, it) } + 5
        // Nine codes take 27 bits, so (27 + 7) / 8 = 4 bytes.
        val bytes = ByteArray((codes.size * 3 + 7) / 8)
        // Packs codes least significant bit first: bit b of code i goes to stream position p = i *
        // 3 + b, which is bit p % 8 of byte p / 8.
        codes.forEachIndexed { i, c -> for (b in 0..2) if (c shr b and 1 == 1) (i * 3 + b).let { bytes[it / 8] = (bytes[it / 8].toInt() or (1 shl it % 8)).toByte() } }
        // Minimum code size 2, then one sub-block whose length byte is the packed size, then the
        // zero-length block that ends the data.
        return byteArrayOf(2, bytes.size.toByte()) + bytes + 0
    }

    @Test
    fun gifPlayerDecodesLocalTablesTransparencyAndInterlaceAndStopsFromOnFrame() {
        // A null source delivers no frames.
        assertEquals(0, play(null).size)
        // A signature followed by only two bytes holds no image, so nothing is delivered.
        assertEquals(0, play("GIF89a".toByteArray() + 1 + 0).size)
        // Stopping from inside the first onFrame leaves exactly one frame, even though the fixture
        // has more.
        assertEquals(1, play(TestSupport.resource("three_frames.gif"), stopAfter = 1).size)
        // 1x4, global colours black/white; frame 2 has its own colours red/green/blue, rows 0,2,1,3 (interlaced), index 0 transparent.
        val rgb = { s: String -> s.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
        val gif = "GIF89a".toByteArray() + rgb("01000400810000" + "000000FFFFFFFFFFFFFFFFFF" + "2C000000000100040000") + lzw(1, 1, 1, 1) +
            rgb("21F9040100000000" + "2C0000000001000400C1" + "000000FF000000FF000000FF") + lzw(1, 2, 0, 3) + 0x3B
        val (red, green, blue, white) = listOf(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF).map { it.toInt() }
        // Frame 2's codes 1,2,0,3 land on rows 0,2,1,3, so row 0 is red, row 2 green and row 3
        // blue, while row 1 gets index 0, which is transparent and keeps frame 1's white.
        assertEquals(listOf(List(4) { white }, listOf(red, white, green, blue)), play(gif))
    }

    @Test
    fun fileCacheDropsPartialWritesClearsOnlyInboxMediaAndLoaderSkipsEmptyFiles() {
        // Only the first file is created as an inbox file; clear is expected to remove just that
        // one.
        val inbox = FileCache.createFile(context, "http://h/a/b.gif", "gif", true)
        val kept = FileCache.createFile(context, "http://h/a/c", "", false)
        val broken = FileCache.createFile(context, "http://h/a/d.png", "image", false)
        assertEquals(inbox.absolutePath, FileCache.writeToFile("GIF".byteInputStream(), inbox))
        assertEquals(kept.absolutePath, FileCache.writeToFile("abc".byteInputStream(), kept))
        // A stream that yields ten bytes and then fails, as a dropped connection would.
        val cut = object : InputStream() { var n = 0; override fun read() = if (n++ < 10) 1 else throw IOException("reset") }
        // A failed write returns null and leaves no partial file behind.
        assertEquals(null to false, FileCache.writeToFile(cut, broken) to broken.exists())
        FileCache.clear(WeakReference(context))
        assertFalse(inbox.exists())
        // The non-inbox file survived clear and still loads with its full contents.
        assertArrayEquals("abc".toByteArray(), LocalMediaLoader.load(kept.path))
        // A file that was created but never written loads as null, not as an empty array.
        assertNull(LocalMediaLoader.load(FileCache.createFile(context, "http://h/e", "", false).path))
        // clear deleted the inbox file, so it loads as null.
        assertNull(LocalMediaLoader.load(inbox.path))
    }

    /** Downloads [n]'s media; returns the callbacks made, each tagged with whether it ran on the main thread. */
    private fun download(n: SMTNotificationData): List<String> {
        val calls = CopyOnWriteArrayList<String>()
        val main = { Looper.myLooper() == Looper.getMainLooper() }
        MediaDownloader().download(context, n, object : MediaDownloader.DownloadCallback {
            override fun onSuccess(notification: SMTNotificationData) { calls += "success ${main()}" }
            override fun onFailure(notification: SMTNotificationData) { calls += "failure ${main()}" }
        })
        // Waits for the first callback, then 300 ms more, so a duplicate second callback would
        // also be recorded.
        TestSupport.idle { calls.isNotEmpty() }
        TestSupport.idle(300) { false }
        return calls
    }

    @Test
    fun mediaDownloaderCallsBackOnceOnTheMainThreadAndLeavesFailedPathsEmpty() {
        val png = TestSupport.resource("carousel1.png")
        val server = TestSupport.serve(mapOf("/1.png" to png))
        val item = { id: Int, url: String -> SMTCarouselItemData(id, "T$id", "M$id", url, "", "") }
        // mIsForInbox sends this file to the inbox_media folder under the cache directory, which
        // is checked below.
        val image = SMTNotificationData().apply { mNotificationType = "image"; mMediaUrl = server.url("/1.png"); mIsForInbox = true }
        // /none.gif is not served, so this download fails.
        val gif = SMTNotificationData().apply { mNotificationType = "gif"; mMediaUrl = server.url("/none.gif") }
        val carousel = SMTNotificationData().apply { mNotificationType = "carousel_portrait"
            // Item 2's file is not served and item 3 has no URL; either one makes the whole
            // carousel report failure, while item 1 still downloads.
            mCarouselList = arrayListOf(item(1, server.url("/1.png")), item(2, server.url("/2.png")), item(3, "")) }
        val simple = SMTNotificationData().apply { mNotificationType = "simple" }
        // Each notification gets exactly one callback, and it runs on the main thread; the simple
        // one has no media and still succeeds.
        assertEquals(listOf("success", "failure", "failure", "success").map { listOf("$it true") }, listOf(image, gif, carousel, simple).map(::download))
        server.stop(0)
        assertEquals(File(context.cacheDir, "inbox_media"), File(image.mMediaLocalPath!!).parentFile)
        // A failed download leaves the path empty and the status false.
        assertEquals("" to false, gif.mMediaLocalPath to gif.mDownloadStatus)
        val (ok, missing, none) = carousel.mCarouselList!!
        assertArrayEquals(png, File(ok.mMediaLocalPath!!).readBytes())
        assertEquals(listOf(true, false, false), listOf(ok, missing, none).map { it.mDownloadStatus })
        assertEquals("", missing.mMediaLocalPath)
    }

    @Test
    fun fileDownloaderWritesTheServedFileAndReturnsNullForANullOrUnreachableUrl() {
        val png = TestSupport.resource("image.png")
        val server = TestSupport.serve(mapOf("/a.png" to png))
        val path = FileDownloader(context, server.url("/a.png"), "image", false).download()!!
        server.stop(0)
        assertArrayEquals(png, File(path).readBytes())
        // With the server stopped, the same URL is unreachable and download returns null.
        assertNull(FileDownloader(context, server.url("/a.png"), "image", false).download())
        assertNull(FileDownloader(context, null, "image", false).download())
    }
}
