// Stand-in for Google Mobile Ads, an ad service whose SDK is not served here: no network, no ads.
package com.google.android.gms.ads

import android.content.Context

/**
 * Stand-in for the Mobile Ads SDK entry point. It only keeps the request configuration.
 */
object MobileAds {
    /** The configuration set last. */
    var requestConfiguration: RequestConfiguration = RequestConfiguration.Builder().build()
        private set

    /** Starts nothing: there is no ad service here. */
    fun initialize(context: Context) {
    }

    /** Keep the configuration for later requests. */
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }
}
