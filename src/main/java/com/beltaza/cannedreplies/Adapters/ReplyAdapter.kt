package com.beltaza.cannedreplies.Adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltaza.cannedreplies.Models.Reply

/**
 * Lists replies, a row showing the text of each.
 *
 * @property items - The list shown, changed in place by the adapter's own changes.
 */
class ReplyAdapter(context: Context, val items: MutableList<Reply>) :
    ArrayAdapter<Reply>(context, android.R.layout.simple_list_item_1, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        // A data class's toString gives "Reply(text=...)", which ArrayAdapter would show, so the
        // row is set to the text alone.
        view.text = items[position].text
        return view
    }
}
