/*
 * Dialog button listener that simply cancels the dialog whose button was pressed.
 */
package ua.com.gallatec.broadlinkclient.activity.adapter

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.cancel()
    }
}
