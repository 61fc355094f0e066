/*
 * Feeds a RecyclerView with notification items. Each item's mNotificationType string picks one of
 * six integer view types, and that code picks a holder wrapping a matching message view. Binding
 * then hands the item to the holder through NotificationBindable. The list comes from
 * setNotifications and is kept by reference, so removeNotification and setNotificationStatus
 * change the caller's list too. The position-checked accessors let callers read, restamp or drop
 * items without index errors.
 */
package com.pritanor.android.inbox.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.inbox.audio.GifMessageView
import com.pritanor.android.inbox.audio.ImageMessageView
import com.pritanor.android.inbox.audio.InboxAudioView
import com.pritanor.android.inbox.audio.InboxCarouselView
import com.pritanor.android.inbox.audio.SimpleMessageView
import com.pritanor.android.notification.viewholder.ActionViewHolder
import com.pritanor.android.notification.viewholder.BasicViewHolder
import com.pritanor.android.notification.viewholder.CarouselViewHolder
import com.pritanor.android.notification.viewholder.ImageViewHolder
import com.pritanor.android.notification.viewholder.NotificationBindable
import com.pritanor.android.notification.viewholder.TextViewHolder
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.models.SMTNotificationData

class InboxAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These codes only need to be distinct, because getItemViewType produces them and
     * onCreateViewHolder alone consumes them.
     */
    private val viewTypeSimple = 1
    private val viewTypeBigImage = 2
    private val viewTypeAudio = 3
    private val viewTypeCarouselLandscape = 4
    private val viewTypeCarouselPortrait = 5
    private val viewTypeGif = 6

    /**
     * Stays null until setNotifications is called, and the counting, lookup and binding methods
     * treat null as an empty list.
     */
    private var notifications: MutableList<SMTNotificationData>? = null

    /**
     * Swaps the list without notifying the adapter, so rows change only once the caller triggers a
     * refresh.
     */
    fun setNotifications(messages: MutableList<SMTNotificationData>) {
        notifications = messages
    }

    /**
     * A null list, item or type, and any unknown type, all fall back to the simple layout. For
     * example, a type equal to NotificationType.GIF.type yields 6, which onCreateViewHolder turns
     * into an ActionViewHolder around a GifMessageView.
     */
    override fun getItemViewType(position: Int): Int {
        val notificationData: SMTNotificationData? = notifications?.get(position)
        return when (notificationData?.mNotificationType) {
            NotificationType.AUDIO.type -> viewTypeAudio

            NotificationType.BIG_IMAGE.type -> viewTypeBigImage

            NotificationType.CAROUSEL_LANDSCAPE.type -> viewTypeCarouselLandscape

            NotificationType.CAROUSEL_PORTRAIT.type -> viewTypeCarouselPortrait

            NotificationType.GIF.type -> viewTypeGif

            NotificationType.SIMPLE.type -> viewTypeSimple

            else -> viewTypeSimple
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when (viewType) {
            // Audio items get a BasicViewHolder wrapping an InboxAudioView.
            viewTypeAudio -> viewHolder = BasicViewHolder(InboxAudioView(context, null), context)

            // Landscape and portrait carousels build the same holder and view classes and differ
            // only in their view-type code.
            viewTypeCarouselLandscape -> viewHolder =
                CarouselViewHolder(InboxCarouselView(context, null), context)

            viewTypeCarouselPortrait -> viewHolder =
                CarouselViewHolder(InboxCarouselView(context, null), context)

            viewTypeBigImage -> viewHolder = ImageViewHolder(
                ImageMessageView(context, null),
                context
            )

            viewTypeGif -> viewHolder =
                ActionViewHolder(GifMessageView(context, null), context)

            viewTypeSimple -> viewHolder =
                TextViewHolder(SimpleMessageView(context, null), context)

            else -> viewHolder =
                TextViewHolder(SimpleMessageView(context, null), context)

        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return if (notifications == null) 0 else notifications!!.size
    }

    /**
     * Returns null instead of throwing when the list is missing or the position lies outside 0
     * until size, such as RecyclerView.NO_POSITION (-1).
     */
    fun getNotification(position: Int): SMTNotificationData? {
        return if (notifications != null && position > -1 && position < notifications!!.size) {
            notifications?.get(position)
        } else null
    }

    /**
     * Edits mStatus in place without notifying the adapter, so a visible row shows the new status
     * only on its next bind.
     */
    fun setNotificationStatus(position: Int, status: String) {
        if (notifications != null && position > -1 && position < notifications!!.size) notifications!![position].mStatus =
            status
    }

    /**
     * notifyItemRemoved follows the removal so that only this row is animated out. Out-of-range
     * positions are ignored.
     */
    fun removeNotification(position: Int) {
        if (notifications != null && position > -1 && position < notifications!!.size) {
            notifications!!.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun getNotifications(): List<SMTNotificationData>? {
        return notifications
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast requires every holder from onCreateViewHolder to implement
        // NotificationBindable, or it throws ClassCastException.
        if (notifications != null) (holder as NotificationBindable).bind(notifications!![position])
    }
}
