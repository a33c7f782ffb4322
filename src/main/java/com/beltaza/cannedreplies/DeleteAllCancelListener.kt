package com.beltaza.cannedreplies

import android.content.DialogInterface

/**
 * Listener for the cancel button on the delete all dialog.
 */
internal object DeleteAllCancelListener : DialogInterface.OnClickListener {
    /**
     * This only closes the dialog. No replies are deleted.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
