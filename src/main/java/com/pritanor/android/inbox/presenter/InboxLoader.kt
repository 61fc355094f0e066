/*
 * One no-argument call that a presenter implements to start loading the inbox.
 */
package com.pritanor.android.inbox.presenter

/**
 * Loads the inbox and hands the result to its view.
 */
interface InboxLoader {

    fun loadInbox()

}
