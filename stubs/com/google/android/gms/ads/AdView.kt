// Stand-in for Google Mobile Ads, an ad service whose SDK is not served here: no network, no ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Stand-in for the banner view. It shows nothing and only keeps the request it was given.
 */
class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** The request loaded last, or null before any. */
    var request: AdRequest? = null
        private set

    /** Keep the request; no ad is fetched. */
    fun loadAd(request: AdRequest) {
        this.request = request
    }
}
