// Stand-in for Google Mobile Ads, an ad service whose SDK is not served here: no network, no ads.
package com.google.android.gms.ads

/**
 * Stand-in for one ad request; it holds no targeting.
 */
class AdRequest private constructor() {
    /** Builds a request. */
    class Builder {
        /** @return a new request. */
        fun build() = AdRequest()
    }
}
