/*
 * Splits a trid into its base and a flag for whether it carried a repeat suffix; parseTrid builds
 * on getBaseTrid.
 */
package com.pritanor.android.utility

/**
 * Transaction id (trid) helpers. A trid may end in an "AR" or "IR" suffix that marks a repeat of
 * the base trid.
 */
object TridUtils {

    object Parser {

        /**
         * The trid without its "AR" or "IR" suffix; a trid without one is returned unchanged.
         */
        fun getBaseTrid(trid: String): String {
            return if (trid.endsWith("AR") || trid.endsWith("IR")) trid.dropLast(2) else trid
        }

        /**
         * First is true when the trid carries an "AR" or "IR" suffix; second is then its base
         * trid, otherwise the trid as given.
         */
        fun parseTrid(trid: String): Pair<Boolean, String> {
            val baseTrid = getBaseTrid(trid)
            // A trid that is only the suffix, such as "AR", gives (false, ""). "t1IR" gives (true,
            // "t1"), and "t1XR" gives (false, "t1XR").
            return Pair(baseTrid != trid && baseTrid.isNotEmpty(), baseTrid)
        }
    }
}
