/*
 * Plugs into ItemTouchHelper to turn a horizontal swipe on a row into a SwipeListener call with
 * that row's position. While the row slides, one icon is painted behind it; dragging is refused.
 */
package com.pritanor.android.inbox.utility

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows are swiped left or right, never dragged. The icon is drawn in the space the row uncovers.
 */
class SwipeActionCallback(private val listener: SwipeListener, private val icon: Drawable) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        return false
    }

    @Suppress("DEPRECATION")
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // adapterPosition can be NO_POSITION (-1) once the row has left the adapter, and that
        // value is passed on unchanged.
        listener.onSwiped(viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        val iconHeight = icon.intrinsicHeight
        val iconWidth = icon.intrinsicWidth
        // The icon sits half its own width in from the edge the row leaves. For example, a 48 px
        // icon starts 24 px inside.
        val inset = iconWidth / 2
        // Centres the icon vertically: a 100 px row with a 48 px icon gives top = row top + 26.
        val top = itemView.top + (itemView.height - iconHeight) / 2
        val bottom = top + iconHeight
        // When dX is 0, as with a row at rest, no icon is drawn.
        if (dX > 0) {
            val left = itemView.left + inset
            icon.setBounds(left, top, left + iconWidth, bottom)
            icon.draw(c)
        } else if (dX < 0) {
            val right = itemView.right - inset
            icon.setBounds(right - iconWidth, top, right, bottom)
            icon.draw(c)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
