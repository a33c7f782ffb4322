package com.beltaza.cannedreplies.Services

import com.beltaza.cannedreplies.Models.Reply

/**
 * Finds the replies that match a search.
 */
object ReplyFilter {
    /**
     * @return the replies whose text contains the query, ignoring case, in their order.
     */
    fun filter(replies: List<Reply>, query: String): ArrayList<Reply> =
        replies.filterTo(ArrayList()) { it.text.contains(query, ignoreCase = true) }
}
