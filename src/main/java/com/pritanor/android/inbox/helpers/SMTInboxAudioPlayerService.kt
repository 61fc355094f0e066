/*
 * Plays inbox notification audio as a started service that cannot be bound. Callers send intents
 * whose "Action" int extra selects play, pause, close or seek. onStartCommand passes each request
 * to the single InboxAudioPlayer that onCreate builds. Close stops the player and then the
 * service, and onDestroy also stops playback.
 */
package com.pritanor.android.inbox.helpers

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.pritanor.android.notification.models.SMTNotificationData

internal class SMTInboxAudioPlayerService : Service() {

    companion object {
        /**
         * onStartCommand reads the literal extra names "Action", "Notification" and "Progress",
         * not these keys.
         */
        val actionKey = "AudioAction"
        val progressRateKey = "AudioProgressRate"
        val maxDurationKey = "AudioMaxDuration"

        /**
         * Status codes 0 to 3 and action codes 4 to 7 do not overlap.
         */
        val statusStopped = 0
        val statusPlaying = 1
        val statusError = 2
        val statusProgress = 3
        val actionPlay = 4
        val actionPause = 5
        val actionClose = 6
        val actionSeek = 7
    }

    private var audioPlayer: InboxAudioPlayer? = null

    override fun onCreate() {
        super.onCreate()
        // Every later command reuses this one player, so playback state carries over between
        // intents.
        if (audioPlayer == null) {
            audioPlayer = InboxAudioPlayer(this)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * A missing "Action" extra reads as 0, and it has no effect, as do the status
     * codes. Play, pause and close need a "Notification" parcelable, and `!!` throws if it is
     * absent. START_STICKY can restart the service with a null intent, which is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val actionState = intent?.getIntExtra("Action", 0)
        if (intent != null && actionState != null) {
            if (actionState == actionPlay) {
                playAudio(intent.getParcelableExtra("Notification")!!)
            } else if (actionState == actionPause) {
                pauseAudio(intent.getParcelableExtra("Notification")!!)
            } else if (actionState == actionClose) {
                closeAudio(intent.getParcelableExtra("Notification")!!)
            } else if (actionState == actionSeek) {
                // Seek reads only an int "Progress" extra and passes 0 to seekTo when that extra
                // is absent.
                seekAudio(intent.getIntExtra("Progress", 0))
            }
        }
        return START_STICKY
    }

    fun playAudio(notificationData: SMTNotificationData) {
        audioPlayer?.play(notificationData)
    }

    fun pauseAudio(notificationData: SMTNotificationData) {
        audioPlayer?.pause(notificationData)
    }

    fun seekAudio(progress: Int) {
        audioPlayer?.seekTo(progress)
    }

    fun closeAudio(notificationData: SMTNotificationData) {
        audioPlayer?.stop(notificationData)
        // The service is never bound, so stopSelf leads to onDestroy, which calls stopPlayback
        // once more after stop.
        stopService()
    }

    private fun stopService() {
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This releases playback whether the system or closeAudio ends the service.
        audioPlayer?.stopPlayback()
        stopSelf()
    }
}
