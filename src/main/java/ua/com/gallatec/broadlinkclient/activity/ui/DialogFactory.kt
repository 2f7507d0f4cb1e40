/*
 * Builds the app's Android AlertDialogs: a confirm dialog with OK and Cancel, a variant with
 * caller-supplied button labels, and a progress dialog that shows a message. createConfirmDialog
 * looks up the default labels and passes them, with a shared listener that only dismisses, to
 * createConfirmDialogWithButtons. The progress dialog inflates its own layout and has no buttons,
 * so the user cannot cancel it and code must dismiss it.
 */
package ua.com.gallatec.broadlinkclient.activity.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import ua.com.gallatec.broadlinkclient.R

object DialogFactory {

    fun createConfirmDialog(activity: Activity, title: String, content: String,
                            onPositive: DialogInterface.OnClickListener): AlertDialog {
        // Labels come from the activity's string resources, so they follow its current locale.
        val onPositiveText = activity.getString(R.string.dialog_ok)
        val onNegativeText = activity.getString(R.string.dialog_cancel)
        val onNegative = DismissClickListener
        return createConfirmDialogWithButtons(activity, title, content, onPositiveText, onNegativeText, onPositive, onNegative)
    }

    fun createConfirmDialogWithButtons(activity: Activity, title: String, content: String,
                                       onPositiveText: String, onNegativeText: String,
                                       onPositive: DialogInterface.OnClickListener,
                                       onNegative: DialogInterface.OnClickListener): AlertDialog {
        // Wrapping the activity in a ContextThemeWrapper applies the confirmDialog style to this
        // dialog only, leaving the activity's own theme unchanged.
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.confirmDialog))
        builder.setTitle(title)
        builder.setMessage(content)
        builder.setPositiveButton(onPositiveText, onPositive)
        builder.setNegativeButton(onNegativeText, onNegative).create()
        return builder.create()
    }

    fun createProgressDialog(context: Context, message: CharSequence): AlertDialog {
        val builder = AlertDialog.Builder(context)

        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.progressbar, null)
        val messageView = dialogView.findViewById<TextView>(R.id.progress_dialog_loading_message)

        messageView.text = message
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // Back press and taps outside the dialog are both ignored, so it stays until code
        // dismisses it.
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        // Clearing the dim flag leaves the screen behind the progress view at full brightness.
        alertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return alertDialog
    }

    private object DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }
    }

}
