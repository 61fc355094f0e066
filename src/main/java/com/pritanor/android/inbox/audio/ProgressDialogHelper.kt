/*
 * Shows a non-cancelable progress dialog built from the progress_dialog layout with a
 * caller-supplied message. The dialog it returns is what dismissProgressDialog takes.
 */
package com.pritanor.android.inbox.audio

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pritanor.android.R

object ProgressDialogHelper {
    fun showProgressDialog(context: Context, msg: String): AlertDialog? {
        return try {
            val view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            val alertDialogBuilder = AlertDialog.Builder(context).setView(view)
            alertDialogBuilder.setCancelable(false)
            // The message is set after show(). Any exception while inflating or showing yields
            // null.
            alertDialogBuilder.show().also { alertDialog ->
                view.findViewById<TextView>(R.id.tvProgressMsg).also {
                    it.text = msg
                }

            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null or already dismissed dialog is ignored.
     */
    fun dismissProgressDialog(alertDialog: AlertDialog?) {
        if (alertDialog != null && alertDialog.isShowing)
            alertDialog.dismiss()
    }
}
