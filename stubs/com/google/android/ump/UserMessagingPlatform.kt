/*
 * Stand-in for Google's User Messaging Platform (consent) SDK, which can't be had here: consent is
 * not required, so ads may be requested.
 */
package com.google.android.ump

import android.content.Context

interface ConsentInformation {
    fun canRequestAds(): Boolean
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = object : ConsentInformation {
        // Always true here, while the SDK answers from the consent status it has gathered.
        override fun canRequestAds() = true
    }
}
