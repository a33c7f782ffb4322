// Stand-in for Google Mobile Ads, an ad service whose SDK is not served here: no network, no ads.
package com.google.android.gms.ads

/**
 * Stand-in for the global ad request settings; it holds none.
 */
class RequestConfiguration private constructor() {
    /** Builds a configuration. */
    class Builder {
        /** @return a new configuration. */
        fun build() = RequestConfiguration()
    }
}
