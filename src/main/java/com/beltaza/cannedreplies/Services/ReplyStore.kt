package com.beltaza.cannedreplies.Services

import android.content.Context
import com.beltaza.cannedreplies.Models.Reply
import com.beltaza.cannedreplies.Models.ReplyJson
import java.io.IOException
import java.util.UUID

/**
 * The replies saved on the device, kept as reply JSON in the shared preferences.
 */
class ReplyStore(context: Context) {

    companion object {
        private const val PREFERENCES_NAME = "replies"
        private const val REPLIES_KEY = "replies"
        private const val USER_NAME_KEY = "userName"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** A new list of the saved replies, or null when the saved text cannot be read. */
    fun getReplies(): MutableList<Reply>? = try {
        // No saved text yet counts as an empty list, not as unreadable.
        ReplyJson(preferences.getString(REPLIES_KEY, null) ?: "[]").parseReplies()
    } catch (e: IOException) {
        null
    }

    /** Save a reply after the others. */
    fun add(reply: Reply) = update { it.add(reply) }

    /** Delete the reply at a position. */
    fun removeAt(position: Int) = update { it.removeAt(position) }

    /** Save a reply over the one at a position. */
    fun replaceAt(position: Int, reply: Reply) = update { it[position] = reply }

    /** Delete every reply. */
    fun clear() = save(emptyList())

    /** The name of this user, made once and then kept. */
    fun getUserName(): String = preferences.getString(USER_NAME_KEY, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(USER_NAME_KEY, it).apply() }

    /** Change the saved replies; nothing changes when they cannot be read. */
    private fun update(change: (MutableList<Reply>) -> Unit) {
        // Unreadable saved text is left as it is, not overwritten by a change.
        val replies = getReplies() ?: return
        // A position out of range throws here, before anything is saved.
        change(replies)
        save(replies)
    }

    private fun save(replies: List<Reply>) {
        // apply writes to disk in the background; later reads in this process see the change at
        // once.
        preferences.edit().putString(REPLIES_KEY, ReplyJson(replies).json).apply()
    }
}
