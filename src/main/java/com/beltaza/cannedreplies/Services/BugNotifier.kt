package com.beltaza.cannedreplies.Services

import android.content.Context
import android.util.Log

/**
 * Reports errors to the Android log.
 */
class BugNotifier(private val context: Context) {

    companion object {
        private const val TAG = "BugNotifier"
    }

    /** Write an error and its stack trace to the log. */
    fun report(e: Throwable) {
        // Tests find these entries by this tag and check that the throwable is attached.
        Log.e(TAG, "Error in ${context.packageName}", e)
    }
}
