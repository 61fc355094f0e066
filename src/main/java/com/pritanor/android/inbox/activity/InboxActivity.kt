/*
 * Hosts the inbox screen: it sets the inbox_activity layout and, on a first start only, adds one
 * InboxFragment to the fragment container under the tag "InBox".
 */
package com.pritanor.android.inbox.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pritanor.android.R
import com.pritanor.android.inbox.presenter.InboxFragment

internal class InboxActivity : AppCompatActivity() {

    private fun addInboxFragment() {
        // commitAllowingStateLoss lets the add proceed even after state has been saved, at the
        // risk of the transaction being lost.
        InboxFragment().also { fragment ->
            supportFragmentManager
                .beginTransaction()
                .add(R.id.inapp_fragment_container, fragment, "InBox")
                .commitAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inbox_activity)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) addInboxFragment()
    }

}
