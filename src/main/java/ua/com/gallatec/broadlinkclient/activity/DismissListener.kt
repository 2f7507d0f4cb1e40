/*
 * Button listener that dismisses its dialog without taking the cancel path.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
