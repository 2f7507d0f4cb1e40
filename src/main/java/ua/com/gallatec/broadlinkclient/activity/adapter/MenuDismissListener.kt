/*
 * Popup menu dismiss listener whose callback does nothing when the menu closes.
 */
package ua.com.gallatec.broadlinkclient.activity.adapter

import android.support.v7.widget.PopupMenu

internal object MenuDismissListener : PopupMenu.OnDismissListener {
    override fun onDismiss(popupMenu: PopupMenu?) {
    }
}
