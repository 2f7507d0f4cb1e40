/*
 * Shared dialog button listener that simply cancels whichever dialog reports the click.
 */
package ua.com.gallatec.broadlinkclient.activity.widget

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }

}
