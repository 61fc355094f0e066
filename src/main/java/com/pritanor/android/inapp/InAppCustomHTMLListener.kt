/*
 * Declares a single callback that receives a nullable, string-keyed map payload.
 */
package com.pritanor.android.inapp

interface InAppCustomHTMLListener {

    fun customHTMLCallback(payload: HashMap<String, Any>?)

}
