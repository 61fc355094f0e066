/*
 * Renders one simple inbox message as a vertical LinearLayout. The constructor inflates
 * inbox_simple_message_layout into this view. setNotificationData passes the item to the base
 * class and then fills the title, formatted timestamp, body, up to three action buttons and the
 * click handlers. The whole view and each button route taps through handleClick with a deep-link
 * path. Because a view can be bound again to another item, each bind pass resets every visibility,
 * text and listener it sets.
 */
package com.pritanor.android.inbox.audio

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.R
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.NotificationUtils

internal class SimpleMessageView(context: Context, attrs: AttributeSet?) :
    BaseInboxView(context, attrs) {

    /**
     * Holds this view itself, since inflate with a non-null root attaches the layout and returns
     * that root.
     */
    private lateinit var mView: View

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        mView =
            LayoutInflater.from(context).inflate(R.layout.inbox_simple_message_layout, this)
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )

        orientation = LinearLayout.VERTICAL
    }

    private fun bindTexts() {
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_title).text = mNotificationData.mTitle
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_timestamp).text = NotificationUtils.formatTimestamp(mNotificationData.mPublishedTimeStamp)
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_message).text = mNotificationData.mMessage

    }

    /**
     * The lambda reads mNotificationData only when tapped, so it follows whichever item is bound
     * at that moment.
     */
    private fun bindClickListener() {
        mView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }
    }


    private fun bindActionButtons() {
        // A null or empty button list hides the whole action row. Otherwise all three slots are
        // first made INVISIBLE, so no button from an earlier item survives, and then filled in
        // order. For example, two buttons fill left and middle, and right stays invisible but
        // keeps its space.
        if (!mNotificationData.mActionButtonList.isNullOrEmpty()) {

            mView.findViewById<LinearLayout>(R.id.actionLayout).setVisibility(View.VISIBLE)
            hideActionButtons()

            mNotificationData.mActionButtonList?.let {
                var index = 0

                // Only the first three action buttons have a slot in the layout
                for (actionButton in it) {
                    // The index is 1-based, so with five buttons the fourth and fifth match no
                    // branch and are dropped.
                    index += 1

                    when (index) {
                        1 -> bindActionButton(R.id.tv_simple_left_action, actionButton)
                        2 -> bindActionButton(R.id.tv_simple_middle_action, actionButton)
                        3 -> bindActionButton(R.id.tv_simple_right_action, actionButton)
                    }
                }
            }
        } else {
            mView.findViewById<LinearLayout>(R.id.actionLayout).setVisibility(View.GONE)
        }
    }

    private fun hideActionButtons() {

        mView.findViewById<AppCompatTextView>(R.id.tv_simple_left_action).visibility = View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_middle_action).visibility = View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_right_action).visibility = View.INVISIBLE
    }

    private fun bindActionButton(
        viewId: Int,
        actionButtonData: SMTActionButtonData
    ) {
        // The ?.let step skips a slot that is absent from the layout. A button tap opens its own
        // actionDeeplink rather than the message's path.
        mView.findViewById<AppCompatTextView>(viewId)?.let {

            it.text = actionButtonData.actionName
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                handleClick(actionButtonData.actionDeeplink)
            }
        }
    }

    override fun setNotificationData(notification: SMTNotificationData) {
        // super.setData runs before the bind steps, which all read mNotificationData.
        super.setData(notification)

        bindTexts()
        bindActionButtons()
        bindClickListener()
        updateBackground()
    }
}
