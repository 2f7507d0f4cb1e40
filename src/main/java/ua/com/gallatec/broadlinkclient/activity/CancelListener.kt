/*
 * Button listener that cancels its dialog, so any cancel listener also runs.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.content.DialogInterface

object CancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
