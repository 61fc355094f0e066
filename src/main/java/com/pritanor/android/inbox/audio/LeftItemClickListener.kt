/*
 * Forwards a tapped carousel item's imgDeeplink to the owning carousel's handleClick; a new
 * instance is built for each item binding.
 */
package com.pritanor.android.inbox.audio

import android.view.View
import com.pritanor.android.notification.models.SMTCarouselItemData

internal class LeftItemClickListener(private val item: SMTCarouselItemData,
                                     private val carousel: InboxCarouselView): View.OnClickListener {

    override fun onClick(view: View?) {
        carousel.handleClick(item.imgDeeplink)
    }
}
