/*
 * Shows a form for one reply's text. With a non-negative "replyPosition" extra it fills the field
 * from that saved reply and saving writes over it; otherwise saving adds the reply after the
 * others. Either way it stores through ReplyStore, returns RESULT_OK and closes.
 */
package com.beltaza.cannedreplies

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.beltaza.cannedreplies.Models.Reply
import com.beltaza.cannedreplies.Services.ReplyStore

/**
 * Form that adds a reply, or edits the one at the extra "replyPosition".
 */
class AddEditReplyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_edit_reply)

        val store = ReplyStore(this)
        // The default of -1 marks a new reply when the caller passes no position.
        val position = intent.getIntExtra("replyPosition", -1)
        val textField = findViewById<EditText>(R.id.reply_text)
        if (position >= 0) {
            textField.setText(store.getReplies()!![position].text)
        }

        findViewById<View>(R.id.save_reply).setOnClickListener {
            val reply = Reply(textField.text.toString())
            if (position >= 0) store.replaceAt(position, reply) else store.add(reply)
            setResult(RESULT_OK)
            finish()
        }
    }
}
