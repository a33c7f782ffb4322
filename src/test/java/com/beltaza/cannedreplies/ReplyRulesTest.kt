/*
 * Checks the reply rules away from the screens. Reply JSON must read back what it writes and
 * reject text of other shapes. A new ReplyStore over the same preferences must see earlier changes
 * and the same user name. Filtering must match case-insensitively and keep the order.
 */
package com.beltaza.cannedreplies

import com.beltaza.cannedreplies.Models.Reply
import com.beltaza.cannedreplies.Models.ReplyJson
import com.beltaza.cannedreplies.Services.ReplyFilter
import com.beltaza.cannedreplies.Services.ReplyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ReplyRulesTest {

    @Test
    fun replyJsonReadsBackWhatItWritesAndRejectsOtherText() {
        // Quotes, a comma and a newline must survive the JSON escaping.
        val replies = listOf(Reply("Hello, \"you\""), Reply("Line one\nline two"))
        assertEquals(replies, ReplyJson(ReplyJson(replies).json).parseReplies())

        // Plain text, an object without "text" and an array of strings each make the JSON library
        // throw, which parseReplies turns into IOException.
        for (text in listOf("Hello", "[{\"body\":\"Hello\"}]", "[\"Hello\"]")) {
            assertThrows(IOException::class.java) { ReplyJson(text).parseReplies() }
        }
    }

    @Test
    fun replyStoreKeepsItsChangesAndTheUserName() {
        val app = RuntimeEnvironment.getApplication()
        val store = ReplyStore(app)
        store.add(Reply("Hello"))
        store.add(Reply("Thanks"))
        store.add(Reply("Bye"))
        store.removeAt(0)
        // After index 0 is removed the list is Thanks, Bye, so index 1 is "Bye", which becomes
        // "See you".
        store.replaceAt(1, Reply("See you"))

        assertEquals(listOf(Reply("Thanks"), Reply("See you")), ReplyStore(app).getReplies())
        assertEquals(store.getUserName(), ReplyStore(app).getUserName())
    }

    @Test
    fun replyFilterIgnoresCase() {
        val replies = listOf(Reply("Hello there"), Reply("Thanks"), Reply("Say HELLO"))

        assertEquals(listOf(Reply("Hello there"), Reply("Say HELLO")), ReplyFilter.filter(replies, "hello"))
        assertEquals(listOf<Reply>(), ReplyFilter.filter(replies, "bye"))
    }
}
