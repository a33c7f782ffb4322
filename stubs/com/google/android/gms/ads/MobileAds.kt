// Stand-in for Google Mobile Ads, an ad service whose SDK is not served here: no network, no ads.
package com.google.android.gms.ads

import android.content.Context

/**
 * Stand-in for the Mobile Ads SDK entry point.
 */
object MobileAds {
    /** Starts nothing: there is no ad service here. */
    fun initialize(context: Context) {
    }

    /** Takes the configuration; there are no requests that it could change. */
    fun setRequestConfiguration(configuration: RequestConfiguration) {
    }
}
