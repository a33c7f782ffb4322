package com.beltaza.cannedreplies.Services

/**
 * The usage events sent to PostHog, each under its name.
 */
enum class UsageEvent {
    /**
     * Each event is sent under its constant's name, so renaming a constant changes the event name.
     */
    ADD_MESSAGE,
    EDIT_MESSAGE,
    IMPORT_MESSAGES,
    EXPORT_MESSAGES,
    SEARCHING_START,
    SEARCHING_FINISH,
    COPY_ANDROID,
    OPEN_PRIVACY_POLICY
}
