/*
 * Decodes GIF data itself rather than through the platform decoder. parse walks the blocks once
 * and records, for each image, its rectangle, colour table, transparency, disposal, delay and
 * where its LZW data begins. The worker in play rebuilds each frame on a canvas the size of the
 * logical screen, applying the previous frame's disposal first. lock and generation tie a worker
 * to the start call that launched it, so after stop and a new start the old worker ends at its
 * next check.
 */
package com.pritanor.android.notification.gif

import android.graphics.Bitmap
import com.pritanor.android.logger.SMTLogger

/**
 * Plays a GIF once. [setSource] reads the GIF's block structure; [start] then decodes the frames
 * one by one on a worker thread and hands each to the [FrameListener] as a new Bitmap, waiting each
 * frame's delay in between. A null or undecodable source plays no frame.
 */
internal class GifPlayer {

    interface FrameListener {
        fun onFrame(frame: Bitmap?)
    }

    private class Frame(
        val x: Int, val y: Int, val w: Int, val h: Int, val interlaced: Boolean, val colors: IntArray,
        val transIndex: Int, val disposal: Int, val delayMs: Long, val dataStart: Int, val minCodeSize: Int
    )

    private val tag = GifPlayer::class.java.simpleName
    /**
     * Guards playing, generation and the frame waits; stop notifies it so a waiting worker wakes
     * at once.
     */
    private val lock = Object()
    @Volatile private var listener: FrameListener? = null
    @Volatile private var playing = false
    @Volatile private var completed = false
    /**
     * Raised by every start; a worker whose number no longer matches delivers nothing more.
     */
    private var generation = 0
    private var source = ByteArray(0)
    private var width = 0
    private var height = 0
    private var bgColor = 0
    private var frames: List<Frame> = emptyList()

    /** Index of the frame being delivered. */
    @Volatile
    var currentFrame: Int = 0
        private set

    val frameCount: Int
        get() = frames.size

    fun setFrameListener(listener: FrameListener?) {
        this.listener = listener
    }

    fun setSource(gif: ByteArray?) {
        // Cleared first so that a null, invalid or failing source leaves nothing to play.
        frames = emptyList()
        if (gif == null) return
        try {
            parse(gif)
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
    }

    /** Starts playback on a worker thread and returns at once; does nothing while playing. */
    fun start() {
        val all = frames
        if (all.isEmpty()) return
        val gen = synchronized(lock) {
            if (playing) return
            playing = true
            completed = false
            currentFrame = 0
            ++generation
        }
        Thread({ play(gen, all) }, "GifPlayer").start()
    }

    /** Ends playback; no frame is delivered after it. Safe to call from [FrameListener.onFrame]. */
    fun stop() {
        synchronized(lock) {
            playing = false
            lock.notifyAll()
        }
    }

    fun isPlaying(): Boolean = playing

    /** True once the last frame is being delivered. */
    fun isCompleted(): Boolean = completed

    private fun isCurrent(gen: Int) = playing && generation == gen

    private fun play(gen: Int, all: List<Frame>) {
        try {
            val canvas = IntArray(width * height)
            var saved: IntArray? = null
            var previous: Frame? = null
            var due = 0L
            for (i in all.indices) {
                if (!isCurrent(gen)) return
                val frame = all[i]
                val p = previous
                if (p != null && p.disposal == 2) {
                    // Restore to background: transparent where the frame had a transparent colour.
                    fillRect(canvas, p, if (p.transIndex >= 0) 0 else bgColor)
                } else if (p != null && p.disposal == 3) {
                    // Disposal 3 puts back the canvas as it was before the previous frame was
                    // drawn.
                    saved?.copyInto(canvas)
                }
                // The snapshot is taken before drawing, and only when this frame will need
                // undoing.
                saved = if (frame.disposal == 3) canvas.copyOf() else null
                draw(frame, canvas)
                previous = frame
                val bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888)
                synchronized(lock) {
                    // Waits out the previous frame's delay. due is 0 for the first frame, so that
                    // frame goes out at once, and stop wakes the wait early.
                    while (isCurrent(gen)) {
                        val left = due - System.nanoTime() / 1_000_000
                        if (left <= 0) break
                        lock.wait(left)
                    }
                    if (!isCurrent(gen)) return
                    currentFrame = i
                    completed = i == all.size - 1
                }
                listener?.onFrame(bitmap)
                // The delay counts from when onFrame returns, so time spent in the listener adds
                // to it.
                due = System.nanoTime() / 1_000_000 + frame.delayMs
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        } catch (e: OutOfMemoryError) {
            SMTLogger.e(tag, e.message.toString())
        } finally {
            synchronized(lock) {
                // Only the latest start's worker clears playing, so an older worker that ends late
                // cannot stop a newer playback.
                if (generation == gen) playing = false
            }
        }
    }

    private fun parse(gif: ByteArray) {
        var pos = 0
        // Little-endian readers; reading past the end throws an IndexOutOfBoundsException.
        fun u8(): Int = gif[pos++].toInt() and 0xFF
        fun u16(): Int = u8() or (u8() shl 8)
        // The low three bits give 2^(n+1) entries, e.g. 7 gives 256; the three bytes of each entry
        // become an opaque ARGB colour.
        fun table(packed: Int) = IntArray(2 shl (packed and 7)) { (0xFF shl 24) or (u8() shl 16) or (u8() shl 8) or u8() }
        fun skipBlocks() {
            var size = u8()
            while (size != 0) {
                pos += size
                size = u8()
            }
        }

        val header = String(gif, 0, 6, Charsets.US_ASCII)
        if (header != "GIF87a" && header != "GIF89a") return
        pos = 6
        val w = u16()
        val h = u16()
        val packed = u8()
        val bgIndex = u8()
        u8()
        if (w <= 0 || h <= 0) return
        val global = if ((packed and 0x80) != 0) table(packed) else null
        val result = ArrayList<Frame>()
        // Graphic control values hold for the next image only and are reset after it.
        var transIndex = -1
        var disposal = 0
        var delay = 0
        try {
            loop@ while (pos < gif.size) {
                when (u8()) {
                    0x21 -> {
                        if (u8() == 0xF9) {
                            val size = u8()
                            val start = pos
                            val flags = u8()
                            delay = u16()
                            val index = u8()
                            // Bits 2 to 4 of the flags give the disposal method; bit 0 marks the
                            // index as transparent.
                            disposal = (flags shr 2) and 7
                            transIndex = if ((flags and 1) != 0) index else -1
                            pos = start + size
                        }
                        skipBlocks()
                    }
                    0x2C -> {
                        val fx = u16()
                        val fy = u16()
                        val fw = u16()
                        val fh = u16()
                        val flags = u8()
                        val colors = (if ((flags and 0x80) != 0) table(flags) else null) ?: global
                        val minCodeSize = u8()
                        // A frame without a colour table or with a bad code size cannot be drawn.
                        if (colors != null && fw > 0 && fh > 0 && minCodeSize in 1..11) {
                            // Delays are in hundredths of a second; 0 or 1 becomes 100 ms, e.g. 5
                            // becomes 50 ms.
                            val delayMs = if (delay < 2) 100L else delay * 10L
                            // pos now points at the first sub-block length, where decode starts;
                            // 0x40 in the flags marks interlacing.
                            result.add(Frame(fx, fy, fw, fh, (flags and 0x40) != 0, colors, transIndex,
                                disposal, delayMs, pos, minCodeSize))
                        }
                        transIndex = -1
                        disposal = 0
                        delay = 0
                        skipBlocks()
                    }
                    else -> break@loop
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            // Truncated file: the frames read so far are kept; the last one may be partly drawn.
        }
        // Reached only with a valid header and screen size; otherwise the previous source and size
        // stay, with frames already emptied by setSource.
        source = gif
        width = w
        height = h
        // The background comes only from the global table; without one, or with an out-of-range
        // index, it is transparent.
        bgColor = global?.getOrNull(bgIndex) ?: 0
        frames = result
    }

    private fun fillRect(canvas: IntArray, f: Frame, color: Int) {
        // Clips at the screen's right and bottom edges; offsets are read unsigned, so they are
        // never negative.
        for (y in f.y until minOf(f.y + f.h, height)) {
            for (x in f.x until minOf(f.x + f.w, width)) canvas[y * width + x] = color
        }
    }

    private fun draw(f: Frame, canvas: IntArray) {
        // count is smaller than the rectangle when the data ends early, and undecoded pixels keep
        // the canvas as it was.
        val indices = ByteArray(f.w * f.h)
        val count = decode(f, indices)
        val rows = IntArray(f.h) { it }
        // Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from
        // 2 and every 2nd from 1. A height of 5 gives 0, 4, 2, 1, 3.
        if (f.interlaced) {
            var row = 0
            for ((start, step) in arrayOf(0 to 8, 4 to 8, 2 to 4, 1 to 2)) {
                for (y in start until f.h step step) rows[row++] = y
            }
        }
        for (k in 0 until count) {
            val x = f.x + k % f.w
            val y = f.y + rows[k / f.w]
            val index = indices[k].toInt() and 0xFF
            // Transparent or out-of-table indices and pixels beyond the screen leave the canvas
            // untouched.
            if (x < width && y < height && index != f.transIndex && index < f.colors.size) {
                canvas[y * width + x] = f.colors[index]
            }
        }
    }

    /** LZW-decodes the frame's colour indices into [out]; returns how many were decoded. */
    private fun decode(f: Frame, out: ByteArray): Int {
        val data = source
        // The two reserved codes sit just above the literals, e.g. minCodeSize 2 gives clear 4,
        // end 5 and first free code 6.
        val clear = 1 shl f.minCodeSize
        val end = clear + 1
        // prefix and suffix hold the 4096-entry string table; stack collects a code's string from
        // its last byte back.
        val prefix = IntArray(4096)
        val suffix = ByteArray(4096)
        val stack = ByteArray(4097)
        for (c in 0 until clear) suffix[c] = c.toByte()
        var codeSize = f.minCodeSize + 1
        var mask = (1 shl codeSize) - 1
        var available = clear + 2
        var old = -1
        var first = 0
        var pos = f.dataStart
        var blockLeft = 0
        var bits = 0
        var datum = 0
        var top = 0
        var n = 0
        while (n < out.size) {
            if (top == 0) {
                // Codes are packed least significant bit first across length-prefixed sub-blocks;
                // a zero length or the end of source stops decoding.
                if (bits < codeSize) {
                    if (blockLeft == 0) {
                        if (pos >= data.size) break
                        blockLeft = data[pos++].toInt() and 0xFF
                        if (blockLeft == 0) break
                    }
                    if (pos >= data.size) break
                    datum = datum or ((data[pos++].toInt() and 0xFF) shl bits)
                    bits += 8
                    blockLeft--
                    continue
                }
                var code = datum and mask
                datum = datum ushr codeSize
                bits -= codeSize
                if (code == clear) {
                    codeSize = f.minCodeSize + 1
                    mask = (1 shl codeSize) - 1
                    available = clear + 2
                    old = -1
                    continue
                }
                // An end code, or one past the next free entry, stops decoding.
                if (code == end || code > available) break
                // The first code after a clear must be a literal; it is output as is and starts
                // the chain.
                if (old == -1) {
                    if (code > clear) break
                    stack[top++] = suffix[code]
                    old = code
                    first = code
                    continue
                }
                val inCode = code
                // A code not yet in the table stands for old's string plus that string's first
                // byte.
                if (code == available) {
                    stack[top++] = first.toByte()
                    code = old
                }
                while (code > clear) {
                    stack[top++] = suffix[code]
                    code = prefix[code]
                }
                first = suffix[code].toInt() and 0xFF
                stack[top++] = first.toByte()
                // Each new entry is old's string plus the current string's first byte; at 4096
                // entries the table stops growing.
                if (available < 4096) {
                    prefix[available] = old
                    suffix[available] = first.toByte()
                    available++
                    if ((available and mask) == 0 && available < 4096) {
                        codeSize++
                        mask += available
                    }
                }
                old = inCode
            }
            // Bytes are popped one per iteration, so a long string is written over several passes
            // in the right order.
            out[n++] = stack[--top]
        }
        return n
    }
}
