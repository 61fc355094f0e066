/*
 * SwipeActionCallback calls onSwiped with the swiped row's adapter position.
 */
package com.pritanor.android.inbox.utility

/**
 * Told when an inbox row has been swiped away.
 */
abstract class SwipeListener {

    abstract fun onSwiped(position: Int)

}
