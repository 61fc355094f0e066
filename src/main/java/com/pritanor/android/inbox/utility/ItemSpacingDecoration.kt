/*
 * Adds vertical gaps between RecyclerView rows by setting the top offset of every row except the
 * first.
 */
package com.pritanor.android.inbox.utility

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves the given number of pixels between consecutive rows.
 */
class ItemSpacingDecoration(private val px: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Position 0 gets no gap, and neither does NO_POSITION (-1) while a view is being removed.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = px
        }
    }
}
