package com.beltaza.cannedreplies.Models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The JSON form of a list of replies, as it is saved, exported and imported: an array of objects
 * with a "text" field.
 */
class ReplyJson {

    /** The JSON text. */
    val json: String

    /**
     * @param json - JSON text, such as the content of an imported file.
     */
    constructor(json: String) {
        this.json = json
    }

    /**
     * @param replies - The replies to write as JSON.
     */
    constructor(replies: List<Reply>) {
        val array = JSONArray()
        // JSONObject.put escapes quotes and newlines, so any text reads back unchanged.
        replies.forEach { array.put(JSONObject().put("text", it.text)) }
        json = array.toString()
    }

    /**
     * Read the replies of the JSON text.
     *
     * @return the replies in the order of the text.
     * @throws IOException when the text is not reply JSON.
     */
    @Throws(IOException::class)
    fun parseReplies(): MutableList<Reply> {
        try {
            val array = JSONArray(json)
            // JSONArray throws on text that is not an array, and getJSONObject or getString throw
            // on an element that is not an object or has no "text".
            return MutableList(array.length()) { Reply(array.getJSONObject(it).getString("text")) }
        } catch (e: JSONException) {
            // Callers handle one checked type, whether the text came from an imported file or from
            // the saved preferences.
            throw IOException("Not reply JSON", e)
        }
    }
}
