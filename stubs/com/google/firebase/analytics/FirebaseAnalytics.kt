// Stand-in for Firebase Analytics, which is not served here: events go to the Android log only.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Stand-in for the Firebase Analytics client: it writes each event to the Android log.
 */
class FirebaseAnalytics private constructor() {

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /** @return the one client. */
        fun getInstance(context: Context) = instance
    }

    /** Write the event name and its parameters to the log. */
    fun logEvent(name: String, params: Bundle?) {
        // Real Firebase sends events; this only logs them.
        Log.i(TAG, "$name ${params ?: ""}".trim())
    }
}
