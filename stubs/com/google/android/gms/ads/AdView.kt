// Stand-in for Google Mobile Ads, an ad service whose SDK is not served here: no network, no ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Stand-in for the banner view. It stays empty.
 */
class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** Takes the request; no ad is fetched. */
    fun loadAd(request: AdRequest) {
    }
}
