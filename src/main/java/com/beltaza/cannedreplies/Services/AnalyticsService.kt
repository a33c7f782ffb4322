package com.beltaza.cannedreplies.Services

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

/**
 * Logs events to Firebase Analytics.
 */
class AnalyticsService(context: Context) {

    /** The events logged to Firebase, each under its name in lower case. */
    enum class AnalyticsEvent {
        APP_OPEN,
        OPEN_PRIVACY_POLICY
    }

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /** Log an event with no parameters. */
    fun logEvent(event: AnalyticsEvent) {
        firebaseAnalytics.logEvent(event.name.lowercase(Locale.ROOT), null)
    }
}
