package com.beltaza.cannedreplies.Utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Puts text on the clipboard.
 */
object ClipboardHelper {
    /**
     * @return true when the text was set, false when there is no clipboard or it refused the text.
     */
    fun copy(text: String, label: String, context: Context): Boolean {
        // as? gives null rather than a cast failure when no clipboard service is returned.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        // Any exception from setting the clip becomes false instead of reaching the caller.
        return try {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
            true
        } catch (e: Exception) {
            false
        }
    }
}
