package com.pritanor.android.inapp

/**
 * The value is the lowercase mode name with spaces instead of underscores.
 */
enum class InAppLaunchType(val value: String) {

    /**
     * Use this enum value if you wish to set APP LAUNCH mode for displaying InApp
     */
    APP_LAUNCH("app launch"),

    /**
     * Use this enum value if you wish to set FIRST TIME APP LAUNCH mode for displaying InApp
     */
    FIRST_APP_LAUNCH("first app launch");


}
