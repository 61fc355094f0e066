package com.pritanor.android.inapp

/**
 * Each placement is identified by a distinct integer code from 1 to 5. Changing a code changes how
 * that placement is identified.
 */
enum class InAppPlacement(val value: Int) {

    /**
     * Use this enum value if you wish to set STICKY HEADER mode for displaying InApp
     */
    STICKY_HEADER(1),

    /**
     * Use this enum value if you wish to set STICKY footer mode for displaying InApp
     */
    STICKY_FOOTER(2),

    /**
     * Use this enum value if you wish to set INTERSTITIAL mode for displaying InApp
     */
    INTERSTITIAL(3),

    /**
     * Use this enum value if you wish to set HALF_INTESTITIAL mode for displaying InApp
     */
    HALF_INTERSTIAL(4),

    /**
     * Use this enum value if you wish to set Full Screen mode for displaying InApp
     */
    FULL_SCREEN(5)


}
