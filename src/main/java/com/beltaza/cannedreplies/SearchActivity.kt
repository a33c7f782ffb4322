/*
 * Shows the search matches passed in the "searchData" extra in the same list layout as the main
 * screen, with the add button and the empty-list message hidden. A tap returns that reply in
 * "pickedReply" with RESULT_OK and closes.
 */
package com.beltaza.cannedreplies

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.beltaza.cannedreplies.Adapters.ReplyAdapter
import com.beltaza.cannedreplies.Models.Reply

/**
 * Lists the replies found by a search, given in the extra "searchData", and returns the one picked
 * in the extra "pickedReply".
 */
class SearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.replies_list)
        findViewById<View>(R.id.fab).visibility = View.GONE
        findViewById<View>(R.id.no_replies_message).visibility = View.GONE

        // A missing extra, or one that is not a list, gives an empty list, which then shows the
        // no-results message.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val replies = intent.getSerializableExtra("searchData") as? ArrayList<Reply> ?: ArrayList()
        if (replies.isEmpty()) {
            findViewById<View>(R.id.no_search_results).visibility = View.VISIBLE
        }

        val listView = findViewById<ListView>(R.id.replies_list)
        listView.adapter = ReplyAdapter(this, replies)
        // The adapter shows this same list, so the clicked position is also its index here.
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("pickedReply", replies[position]))
            finish()
        }
    }
}
