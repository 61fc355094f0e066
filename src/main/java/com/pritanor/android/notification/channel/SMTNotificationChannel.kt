/*
 * Holds the settings for one notification channel (id, name, importance, and an optional
 * description, group id and sound name), plus a builder that fills them in step by step. The
 * builder's optional fields start as empty strings, so build() passes them on as empty, never
 * null, and readers must treat empty as unset.
 */
package com.pritanor.android.notification.channel

data class SMTNotificationChannel(
        val channelId: String,
        val channelName: CharSequence,
        val importance : Int, // defines the importance of the notification
        val channelDescription: String?,
        val channelGroupId: String?, //groups all notification channels under a channel group
        val notificationSound: String?) {

    /**
     * Builder which will be used to create new instance of SMTNotificationChannel
     */
    class Builder(private val channelId: String,
                  private val channelName: CharSequence, private val importance : Int) {
        private var channelDescription: String = ""
        private var channelGroupId: String = ""
        private var notificationSound: String = ""

        /**
         * Each setter returns the same builder so calls can be chained before build(); calling a
         * setter again overwrites the earlier value.
         */
        fun setChannelDescription(channelDescription: String): Builder {
            this.channelDescription = channelDescription
            return this
        }

        fun setChannelGroupId(channelGroupId: String): Builder {
            this.channelGroupId = channelGroupId
            return this
        }

        fun setNotificationSound(notificationSound: String): Builder {
            this.notificationSound = notificationSound
            return this
        }

        fun build(): SMTNotificationChannel {
            return SMTNotificationChannel(channelId, channelName, importance,
                    channelDescription, channelGroupId, notificationSound)
        }
    }

    /**
     * Replaces the generated data-class toString with the same six fields, but labels the group id
     * with a capital C.
     */
    override fun toString(): String {
        return "SMTNotificationChannel(channelId=$channelId, channelName=$channelName, importance=$importance, channelDescription=$channelDescription, " +
                "ChannelGroupId=$channelGroupId, notificationSound=$notificationSound)"
    }

}
