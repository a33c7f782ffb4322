package com.beltaza.cannedreplies

import android.content.DialogInterface

/**
 * Listener for the cancel button on the message event dialog.
 */
internal object ItemCancelListener : DialogInterface.OnClickListener {
    /**
     * This only closes the dialog. The item is left untouched.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
