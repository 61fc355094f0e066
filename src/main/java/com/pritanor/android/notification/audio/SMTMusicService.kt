/*
 * Plays one audio notification at a time, keyed by its mTrid, and reposts that notification
 * through AudioNotification after every change so its button follows isPlaying. Each command
 * arrives as a started-service intent that carries the notification parcel. play reuses the
 * MediaPlayer when mTrid matches currentData and otherwise prepares a new one from
 * mMediaLocalPath. currentData and player are shared by all paths, and stop clears currentData
 * before releasing so nothing is reposted.
 */
package com.pritanor.android.notification.audio

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData

/**
 * Plays an audio notification's downloaded media while its notification is the foreground
 * notification. Commands come in the "notificationParcel" extra's action: ACTION_PLAY_PAUSE (play
 * when isPlaying is true, else pause) and ACTION_STOP; the intent's own action is the fallback.
 */
class SMTMusicService : Service() {

    private val tag = SMTMusicService::class.java.simpleName
    private var player: MediaPlayer? = null
    private var currentData: SMTNotificationData? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = intent?.extras?.getParcelable<SMTNotificationData>("notificationParcel")
        // Read before createNotification, which overwrites the parcel's action.
        val command = data?.action.takeUnless { it.isNullOrEmpty() } ?: intent?.action
        when (command) {
            "ACTION_PLAY_PAUSE" -> data?.let { if (it.isPlaying) play(it) else pause(it) }
            "ACTION_STOP" -> stop()
        }
        // The system does not restart the service after its process is killed; only a new command
        // starts it again.
        return START_NOT_STICKY
    }

    private fun play(data: SMTNotificationData) {
        try {
            val current = player
            // Same mTrid with a live player resumes it, from the paused spot or from the beginning
            // after completion.
            if (current != null && currentData?.mTrid == data.mTrid) {
                current.start()
            } else {
                releasePlayer()
                player = MediaPlayer().apply {
                    setDataSource(data.mMediaLocalPath)
                    setOnCompletionListener { onCompletion() }
                    prepare()
                    start()
                }
            }
            currentData = data
            data.isPlaying = true
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            releasePlayer()
            data.isPlaying = false
        }
        startForeground(data.notificationId, AudioNotification.getInstance().createNotification(this, data))
    }

    private fun pause(data: SMTNotificationData) {
        // A pause for another mTrid leaves the current track playing and only redraws that
        // notification as paused.
        if (currentData?.mTrid == data.mTrid) {
            player?.takeIf { it.isPlaying }?.pause()
            currentData = data
        }
        data.isPlaying = false
        startForeground(data.notificationId, AudioNotification.getInstance().createNotification(this, data))
    }

    private fun onCompletion() {
        currentData?.let {
            it.isPlaying = false
            AudioNotification.getInstance().createNotification(this, it, true)
        }
    }

    private fun stop() {
        // Cleared first: a stopped notification is not posted again.
        currentData = null
        releasePlayer()
        stopForeground(true)
        stopSelf()
    }

    /** Releases the player; a notification that was playing is posted again with the play icon. */
    private fun releasePlayer() {
        player?.release()
        player = null
        currentData?.takeIf { it.isPlaying }?.let {
            it.isPlaying = false
            AudioNotification.getInstance().createNotification(this, it, true)
        }
    }

    /**
     * Unlike releasePlayer, this releases the player without reposting the notification.
     */
    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
