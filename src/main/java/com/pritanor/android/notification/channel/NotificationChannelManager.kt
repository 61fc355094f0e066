package com.pritanor.android.notification.channel

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.utility.NotificationUtils
import java.lang.ref.WeakReference

/**
 * This singleton class is responsible to take care of Notification channel oriented task
 * It contains public method to do basic tasks like:
 * 1. Create/Delete a Notification Channel
 * 2. Create/Delete a Channel Group
 * 3. Get all existing Channels
 *
 */
class NotificationChannelManager private constructor(private val contextRef: WeakReference<Context>) {
    // declaring constants
    private val tag: String = this::class.java.simpleName

    /**
     * Returns the default id even when nothing was created, either below Oreo or after the context
     * was collected, so callers always get an id back. It runs on every lookup of a missing
     * channel and registers the same id again each time.
     */
    private fun createDefaultChannel(): String {
        val channelId = "smtDefault"
        val channelName = "Smartech Default"
        val channelImportance = NotificationManager.IMPORTANCE_HIGH
        val channelDescription = "Smartech default notification configuration"
        if (isOreo() && contextRef.get() != null) {
            createChannel(
                    SMTNotificationChannel.Builder(channelId, channelName, channelImportance)
                            .setChannelDescription(channelDescription).build())
        }
        return channelId
    }

    /**
     * Always false below Oreo. getValidChannelId therefore always falls back to the default id on
     * those versions.
     */
    private fun channelExists(channelId: String): Boolean {
        return if (isOreo()) {
            val notificationManager: NotificationManager? =
                    getNotificationManager()
            notificationManager?.getNotificationChannel(channelId) != null
        } else false
    }

    /**
     * call to get notification manager
     * @return NotificationManager?
     */
    private fun getNotificationManager(): NotificationManager? {
        var notificationManager: NotificationManager? = null
        try {
            // If the context has been collected, the non-null cast of a null service throws. The
            // catch turns that into a null return, so every caller must handle null.
            notificationManager = contextRef.get()
                    ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
        return notificationManager
    }

    /**
     * Call to confirm version of oreo
     * @return boolean
     */
    private fun isOreo() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * @param [groupId] - You need to pass unique Id for any Notification group
     * @param [groupName] - Name of any Notification group, which helps user to identify group name
     */
    fun createChannelGroup(groupId: String, groupName: CharSequence) {
        try {
            if (isOreo()) {
                getNotificationManager()?.apply {
                    val smtNotificationChannelGroup = NotificationChannelGroup(groupId, groupName)
                    createNotificationChannelGroup(smtNotificationChannelGroup)
                }
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
    }

    /**
     * @param [groupId] - You need to pass group ID which you want to delete.
     */
    fun deleteChannelGroup(groupId: String) {
        try {
            if (isOreo()) {
                getNotificationManager()?.apply {
                    deleteNotificationChannelGroup(groupId)
                }
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
    }

    /**
     * This method will return a List of all notification channel groups which app already had.
     * @return [List<NotificationChannelGroup>?] All notification groups present on user's device for the app at the moment
     */
    fun getChannelGroups(): List<NotificationChannelGroup>? {
        return try {
            // Null means below Oreo or a failure, not "no groups". An app with no groups gets an
            // empty list from the platform.
            if (!isOreo()) {
                null
            } else getNotificationManager()?.notificationChannelGroups
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            null
        }
    }

    /**
     * This method will return a List of all notification channels which app already had.
     * @return [List<NotificationChannel>?] All notification channels present on user's device for the app at the moment
     */
    fun getChannels(): List<NotificationChannel>? {

        return try {
            // Null means below Oreo or a failure. An app with no channels gets an empty list
            // instead.
            if (!isOreo()) {
                null
            } else getNotificationManager()?.notificationChannels
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
            null
        }
    }

    /**
     * This method will help to create new notification channel
     * @param [smtNotificationChannel] - info required to create a channel will be passed by this instance of SMTNotificationChannel
     */
    fun createChannel(smtNotificationChannel: SMTNotificationChannel) {
        try {
            if (isOreo()) {
                // Sound, description and group are set before createNotificationChannel because
                // the platform registers the channel with the values it has at that call.
                NotificationChannel(
                        smtNotificationChannel.channelId,
                        smtNotificationChannel.channelName,
                        smtNotificationChannel.importance
                ).apply {
                    val description = smtNotificationChannel.channelDescription
                    if (!description.isNullOrEmpty()) {
                        this.description = description
                    }
                    // Sound is applied only when the context is alive, the name is non-empty and
                    // NotificationUtils resolves a URI. Otherwise the channel keeps the platform's
                    // default notification sound.
                    contextRef.get()?.let { context ->
                        smtNotificationChannel.notificationSound
                                ?.takeIf(String::isNotEmpty)
                                ?.let { sound ->
                                    NotificationUtils.getSoundUri(context, sound)?.let { uri ->
                                        setSound(uri, AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                .build())
                                    }
                                }
                    }
                    val groupId = smtNotificationChannel.channelGroupId
                    if (!groupId.isNullOrEmpty()) {
                        group = groupId
                    }
                    getNotificationManager()?.createNotificationChannel(this)
                }
            }
        } catch (exception: Exception) {
            SMTLogger.e(tag, exception.message.toString())
        }
    }

    /**
     * This method will help to delete any notification channel
     * @param [channelId] - Passing this channelId will be used to delete particular channel from existing all of the channels
     */
    fun deleteChannel(channelId: String) {
        try {
            if (isOreo()) {
                getNotificationManager()?.apply {
                    deleteNotificationChannel(channelId)
                }
            }
        } catch (exception: Exception) {
            SMTLogger.e(tag, exception.message.toString())
        }

    }

    /**
     * Returns the requested id only if that channel already exists. Otherwise it returns the
     * default id and may create the default channel.
     */
    fun getValidChannelId(mChannelId: String): String {
        return when {
            channelExists(mChannelId) -> mChannelId
            else -> createDefaultChannel()
        }
    }

    fun getSoundUri(mSoundFile: String): Uri? {
        var soundUri: Uri? = null;
        contextRef.get()?.let {
            soundUri = NotificationUtils.getSoundUri(it, mSoundFile)
        }
        // Falls back to the platform default notification sound when the context is gone or the
        // file does not resolve. The result can still be null if that lookup returns null.
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        return soundUri
    }

    companion object {

        /**
         * The single shared instance. It holds the context only weakly, so it can outlive it, and
         * context-dependent calls then do nothing or return null.
         */
        private var instance: NotificationChannelManager? = null

        /**
         * Creates a new instance of NotificationChannelManager
         * @param [contextRef] - context reference used by the new instance
         * @return [NotificationChannelManager] - Instance of NotificationChannelManager class
         */
        private fun createInstance(contextRef: WeakReference<Context>): NotificationChannelManager {
            return NotificationChannelManager(contextRef)
        }

        /**
         * Returns instance of NotificationChannelManager (if available)
         * otherwise returns a newly created instance
         * @param [context] - context reference used when a new instance is created
         * @return [NotificationChannelManager] - Instance of NotificationChannelManager class
         */
        fun getInstance(context: WeakReference<Context>): NotificationChannelManager {
            // Unlocked fast path. The synchronized block re-reads instance so that only one
            // instance is created. The first caller's context is kept, and later context arguments
            // are ignored.
            instance?.let { return it }
            synchronized(NotificationChannelManager::class.java) {
                var notificationChannelManager = instance
                if (notificationChannelManager == null) {
                    notificationChannelManager = createInstance(context)
                    instance = notificationChannelManager
                }
                return notificationChannelManager
            }

        }
    }
}
