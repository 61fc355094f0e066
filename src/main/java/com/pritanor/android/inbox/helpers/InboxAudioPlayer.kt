/*
 * Plays the local audio file of one inbox notification at a time through a MediaPlayer, gated by
 * Android audio focus, and reports its state by local broadcasts whose action is that
 * notification's mTrid. A call to play goes to playWithFocus, which requests focus and then calls
 * startPlayer, which prepares the player asynchronously. onPrepared then calls play again, which
 * now takes the resume path, starts the audio and broadcasts statusPlaying. A handler tick polls
 * the position every 100 ms while a player exists. stopPlayback is reached from stop, completion,
 * errors and focus loss: it releases the player, cancels polling, gives up focus, broadcasts
 * statusStopped and clears the notification.
 */
package com.pritanor.android.inbox.helpers

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData
import java.io.IOException

/**
 * The player's completion, prepared, error and seek callbacks and the focus change callback are
 * all registered to this one instance, so they share its single player and notification fields.
 */
class InboxAudioPlayer(private val context: Context) : MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
    AudioManager.OnAudioFocusChangeListener {

    private val tag: String = InboxAudioPlayer::class.java.simpleName
    /**
     * Null when nothing is loaded; progressRunnable stops rescheduling itself once this is null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The clip being played. Its mTrid is the broadcast action, and play, stop and pause compare
     * against it; stopPlayback clears it.
     */
    private var notification: SMTNotificationData? = null
    /**
     * True only from onPrepared until the next stop, completion or error; start, pause and seekTo
     * wait for it because MediaPlayer rejects them before preparation.
     */
    private var prepared = false
    /**
     * Bound to the looper of the thread that constructs this object, so progress ticks run on that
     * thread.
     */
    val handler: Handler = Handler()

    //AudioFocus
    private lateinit var audioManager: AudioManager
    /**
     * Assigned only on API 26 and above, where abandonAudioFocus passes it back to the
     * AudioManager.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest
    private val lock = Object()
    /**
     * Set when focus is answered as delayed; while set, playWithFocus neither plays nor asks
     * again, and a later AUDIOFOCUS_GAIN starts the player.
     */
    private var playbackDelayed = false
    private var hasAudioFocus = false

    /**
     * On a first play this runs twice: once without focus, which sends the request, then again
     * from inside requestAudioFocus after the answer. That second call starts the player if focus
     * was granted and does nothing while it is delayed.
     */
    private fun playWithFocus(notification: SMTNotificationData) {
        if (hasAudioFocus) {
            startPlayer(notification)
        } else {
            if (!playbackDelayed) {
                requestAudioFocus()
            }
        }
    }

    // Reports the playback position every 100 ms while a player exists
    private val progressRunnable: Runnable = object : Runnable {
        // Keeps rescheduling while paused, so polling carries on after a resume without being
        // reposted; the position is broadcast only while playing. For example, a 30000 ms clip
        // yields about 300 progress broadcasts.
        override fun run() {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    broadcastPosition(it.currentPosition, it.duration)
                    handler.postDelayed(this, 100)
                } else {
                    handler.postDelayed(this, 100)
                }
            }
        }
    }

    /**
     * Reached from play with the same mTrid, including the call from onPrepared. A prepared,
     * paused player continues from its position and reports statusPlaying; a player still
     * preparing is replaced through startPlayer.
     */
    private fun resumePlayback() {
        mediaPlayer?.let {
            if (prepared) {
                if (!it.isPlaying) {
                    it.start()
                    broadcastProgress()
                }
            } else {
                if (!prepared) {
                    startPlayer(notification!!)
                }
            }
        }
    }

    /**
     * Leaves the player, the progress tick and audio focus in place, so a later play or focus gain
     * resumes from the same position.
     */
    private fun pausePlayback() {
        if (prepared) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
            }
        }
    }

    /**
     * Does nothing once notification is null, so stopPlayback must call it before clearing the
     * notification.
     */
    private fun broadcastStatus() {
        notification?.let {
            val intent = Intent(it.mTrid)
            with(SMTInboxAudioPlayerService) {
                intent.putExtra(actionKey, statusStopped)
            }
            sendBroadcastIntent(intent)
        }
    }

    /**
     * Sent once when playback starts or resumes, with position and duration in milliseconds.
     */
    private fun broadcastProgress() {
        notification?.let {
            val intent = Intent(it.mTrid)
            with(SMTInboxAudioPlayerService) {
                intent.putExtra(actionKey, statusPlaying)
                intent.putExtra(progressRateKey, mediaPlayer!!.currentPosition)
                intent.putExtra(maxDurationKey, mediaPlayer!!.duration)
            }

            sendBroadcastIntent(intent)
        }
    }

    /**
     * Takes the notification as a parameter, so startPlayer can report a failure for the clip it
     * was given.
     */
    private fun broadcastError(notification: SMTNotificationData?) {
        notification?.let {
            val intent = Intent(it.mTrid)
            with(SMTInboxAudioPlayerService) {
                intent.putExtra(actionKey, statusError)
            }

            sendBroadcastIntent(intent)
        }
    }

    private fun startPlayer(notification: SMTNotificationData) {
        // A player still preparing (play tapped again) is released before its replacement.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnCompletionListener(this)
        mediaPlayer?.setOnErrorListener(this)
        mediaPlayer?.setOnPreparedListener(this)
        mediaPlayer?.setOnSeekCompleteListener(this)
        mediaPlayer?.reset()
        // Routes output to the music stream, matching the music focus request.
        var audioAttributes = AudioAttributes.Builder()
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build()
        mediaPlayer?.setAudioAttributes(audioAttributes)

        try {
            // Reads the file at mMediaLocalPath; preparation ends in onPrepared or onError, not
            // here.
            mediaPlayer?.setDataSource(notification.mMediaLocalPath)
            mediaPlayer?.prepareAsync()
            // First progress tick comes 100 ms after preparation begins; a tick still queued for
            // a replaced player is dropped first. The tick is skipped if setDataSource throws.
            handler.removeCallbacks(progressRunnable)
            handler.postDelayed(progressRunnable, 100)
        } catch (ex: IOException) {
            SMTLogger.e(tag, ex.message.toString())
            mediaPlayer?.release()
            mediaPlayer = null
            broadcastError(notification)
        }
    }

    // Requests audio focus and starts playback once it is granted
    private fun requestAudioFocus() {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            var audioFocusRequestBuilder: AudioFocusRequest.Builder =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            audioFocusRequestBuilder.setAudioAttributes(audioAttributes)
            // Allowing a delayed gain lets the system answer AUDIOFOCUS_REQUEST_DELAYED and later
            // call onAudioFocusChange with AUDIOFOCUS_GAIN.
            audioFocusRequestBuilder.setAcceptsDelayedFocusGain(true)
            audioFocusRequestBuilder.setOnAudioFocusChangeListener(this, Handler())
            audioFocusRequest = audioFocusRequestBuilder.build()
            val result: Int = audioManager.requestAudioFocus(audioFocusRequest)
            synchronized(lock) {
                hasAudioFocus = when (result) {
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> true
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> false
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                        playbackDelayed = true
                        false
                    }
                    else -> false
                }
            }
            // If focus was granted, playWithFocus starts the player. If it was delayed,
            // playWithFocus sees playbackDelayed and waits. If it failed, listeners receive
            // statusError.
            if (hasAudioFocus || playbackDelayed) {
                playWithFocus(notification!!)
            } else {
                broadcastError(notification)
            }
        } else {
            // Before API 26, focus is requested per stream with no delayed answer, so only granted
            // or not granted matters.
            val result = context.getSystemService(Context.AUDIO_SERVICE)?.let {
                (it as AudioManager).requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
            hasAudioFocus = result!!
            if (hasAudioFocus) {
                playWithFocus(notification!!)
            } else {
                broadcastError(notification)
            }
        }
    }


    /**
     * Clears both flags so the next play asks for focus again.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(this)
        }

        hasAudioFocus = false
        playbackDelayed = false
    }

    //Audio Focus Listener
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // A delayed request that is now granted builds the player; otherwise a prepared,
            // paused player resumes at full volume.
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playbackDelayed) {
                    synchronized(lock) {
                        playbackDelayed = false
                    }
                    startPlayer(notification!!)
                } else {
                    mediaPlayer?.let {
                        if (prepared) {
                            if (!it.isPlaying) {
                                it.start()
                                mediaPlayer!!.setVolume(1.0f, 1.0f)
                            }
                        }
                    }
                }
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                playbackDelayed = false;
                // stop tears down the player, abandons focus, broadcasts statusStopped and clears
                // the notification.
                stop(notification!!)
                hasAudioFocus = false
                playbackDelayed = false;
                // Lost focus for an unbounded amount of time. Stop the media player.
                broadcastStatus()
            }

            // Pausing keeps focus held, so the matching AUDIOFOCUS_GAIN resumes the player through
            // the prepared branch above.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                playbackDelayed = false;
                mediaPlayer?.let {
                    if (it.isPlaying) {
                        pause(notification!!)
                    }
                }
                // Lost focus for a short amount of time. Pause the media player.
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Lost focus for a short amount of time.
                // We are allowed to continue playing but at a lower volume.
                mediaPlayer?.let {
                    if (it.isPlaying) {
                        // Plays at a tenth of full volume until AUDIOFOCUS_GAIN restores 1.0 for a
                        // paused player.
                        mediaPlayer?.setVolume(0.1f, 0.1f)
                    }
                }
            }
        }
    }

    // Broadcasts the current playback position and duration
    private fun broadcastPosition(currentPosition: Int, duration: Int) {
        notification?.let {
            val intent = Intent(it.mTrid)
            with(SMTInboxAudioPlayerService) {
                intent.putExtra(actionKey, statusProgress)
                intent.putExtra(progressRateKey, currentPosition)
                intent.putExtra(maxDurationKey, duration)
            }
            sendBroadcastIntent(intent)
        }
    }

    // Sends the intent through the LocalBroadcastManager
    private fun sendBroadcastIntent(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    //Media Player Completed The Audio Play
    override fun onCompletion(player: MediaPlayer?) {
        // Clearing prepared first makes stopPlayback release the finished player without calling
        // stop on it.
        prepared = false
        stopPlayback()
    }

    //Media Player Is Ready To Start The Audio Play
    override fun onPrepared(player: MediaPlayer?) {
        prepared = true
        notification?.let {
            // With the same notification and an existing player, play takes the resumePlayback
            // path and starts the audio.
            play(it)
        }
    }

    //Media Player Error While Play The Audio

    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        prepared = false
        // Codes not listed here broadcast no error, but stopPlayback below still sends
        // statusStopped.
        when (what) {
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                SMTLogger.d(
                    "SMTInboxAudioPlayerService",
                    "MEDIA ERROR SERVER DIED $extra"
                )
                broadcastError(notification)
            }
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> {
                SMTLogger.d(
                    "SMTInboxAudioPlayerService",
                    "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK $extra"
                )
                broadcastError(notification)
            }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                SMTLogger.d(
                    "SMTInboxAudioPlayerService",
                    "MEDIA ERROR UNKNOWN $extra"
                )
                broadcastError(notification)
            }
        }
        // The errored player is released, its polling stopped and audio focus given up.
        stopPlayback()
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true
    }

    /**
     * A different mTrid stops the current clip, which sends statusStopped to its listeners, before
     * taking the new one. The same mTrid resumes. With no current notification or no player, the
     * new notification is stored and focus is requested.
     */
    fun play(notification: SMTNotificationData) {
        this.notification?.let {
            mediaPlayer?.let { mp ->
                if (it.mTrid != notification.mTrid) {
                    stopPlayback()
                    this.notification = notification
                    playWithFocus(notification)
                } else {
                    resumePlayback()
                }
            } ?: run {
                this.notification = notification
                playWithFocus(notification)
            }
        } ?: run {
            this.notification = notification
            playWithFocus(notification)
        }
    }

    /**
     * Ignored unless the mTrid matches the current notification; pause below follows the same
     * rule.
     */
    fun stop(notification: SMTNotificationData) {
        this.notification?.let {
            if (it.mTrid == notification.mTrid) {
                stopPlayback()
            }
        }
    }

    /**
     * Releases paused and still-preparing players too, because the player is released whether or
     * not it was playing. notification is cleared last, because broadcastStatus needs it.
     */
    fun stopPlayback() {
        mediaPlayer?.let {
            if (prepared) {
                if (it.isPlaying) {
                    it.stop()
                }
            }
            // Paused and still preparing players are released too.
            it.release()
            mediaPlayer = null
            prepared = false
        }
        handler.removeCallbacks(progressRunnable)
        abandonAudioFocus()
        broadcastStatus()
        notification = null
    }

    fun pause(notification: SMTNotificationData) {
        this.notification?.let {
            if (it.mTrid == notification.mTrid) {
                pausePlayback()
            }
        }
    }

    /**
     * Position in milliseconds; ignored until the player is prepared.
     */
    fun seekTo(progress: Int) {
        mediaPlayer?.let {
            if (prepared) {
                it.seekTo(progress)
            }
        }
    }

    /**
     * Nothing to do here; the next progress tick reports the new position.
     */
    override fun onSeekComplete(mp: MediaPlayer) {
    }

}
