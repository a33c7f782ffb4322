package com.beltaza.cannedreplies.Models

import java.io.Serializable

/**
 * One canned reply. It is Serializable so that it can travel in intent extras.
 *
 * @property text - The text that is copied, edited and searched.
 */
data class Reply(val text: String) : Serializable
