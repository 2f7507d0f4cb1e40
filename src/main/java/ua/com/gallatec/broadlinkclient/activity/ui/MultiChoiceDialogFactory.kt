/*
 * Builds a themed multi-choice dialog and records the items the user ticks in checkedItems, so the
 * positive-button handler can read them. Each new dialog replaces the array with one sized to its
 * items and all false, which matches the unchecked starting state.
 */
package ua.com.gallatec.broadlinkclient.activity.ui

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.ContextThemeWrapper
import ua.com.gallatec.broadlinkclient.R

class MultiChoiceDialogFactory {

    /**
     * Only this class can replace the array. Indexes match item positions: with three items,
     * ticking the second sets checkedItems[1] to true.
     */
    var checkedItems = BooleanArray(0)
        private set

    private fun createMultiChoiceListener(): DialogInterface.OnMultiChoiceClickListener {
        return object : DialogInterface.OnMultiChoiceClickListener {
            override fun onClick(dialogInterface: DialogInterface, position: Int, state: Boolean) {
                // The property is read when the click happens, so the write goes to whichever
                // array was assigned last.
                checkedItems[position] = state
            }
        }
    }

    fun createMultiChoiceDialog(activity: Activity, title: String, items: List<String>, onPositiveText: String, onNegativeText: String, onPositive: DialogInterface.OnClickListener): AlertDialog {
        val onNegative = DismissClickListener
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.confirmDialog))
        builder.setMultiChoiceItems(items.toTypedArray(), null, createMultiChoiceListener())
        checkedItems = BooleanArray(items.size)
        builder.setTitle(title)
        builder.setPositiveButton(onPositiveText, onPositive)
        return builder.setNegativeButton(onNegativeText, onNegative).create()
    }

    private object DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }
    }

}
