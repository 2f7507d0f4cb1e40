/*
 * Shows stored RM actions as cards in a RecyclerView and lets the user run, rename, delete or
 * export each one. Binding gives each card two listeners. Tapping the card sends the action's
 * stored code, decoded with HexNetUtils.fromHex, through broadlinkApi on an IO coroutine. The menu
 * icon opens a popup whose items rename or delete the action in the database and in rmActions, or
 * copy its code or an HTTP bridge URL to the clipboard. broadlinkApi and deviceEntity must be
 * assigned before a card is tapped or a URL exported. The host calls dismissMenus to close the
 * latest popup and dialog.
 */
package ua.com.gallatec.broadlinkclient.activity.adapter

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ua.com.gallatec.broadlinkclient.BroadlinkApi
import ua.com.gallatec.broadlinkclient.HexNetUtils
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.activity.ui.DialogFactory
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity
import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys

/*
 * Adapter's for RecyclerView with RM Actions
 */
class RmActionsAdapter(rmActionEntities: MutableList<RmActionEntity>, private val activity: Activity) : RecyclerView.Adapter<RmActionsAdapter.ViewHolder>() {

    /**
     * Must be assigned before any card is tapped, since the run listener sends through it; reading
     * it while unset throws UninitializedPropertyAccessException.
     */
    lateinit var broadlinkApi: BroadlinkApi
    /**
     * Target device for runs and the source of the MAC in exported URLs; it follows the same
     * set-first rule as broadlinkApi.
     */
    lateinit var deviceEntity: DeviceEntity
    /**
     * Refers to the caller's list itself, not a copy, so deletions made here also shrink the list
     * the caller passed in.
     */
    var rmActions: MutableList<RmActionEntity> = rmActionEntities

    /**
     * Only the most recently opened popup and dialog are kept here, so that dismissMenus can close
     * them; earlier ones are no longer referenced.
     */
    private var popupMenu: PopupMenu? = null
    private var dialog: AlertDialog? = null

    private val TAG = "RmActionsAdapter"

    /**
     * Looks up the card, name label and menu icon once per inflated row so that rebinding reuses
     * them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cardView: CardView = itemView.findViewById(R.id.cv) as CardView
        var actionName: TextView = itemView.findViewById(R.id.action_name) as TextView
        var menuImg: ImageView = itemView.findViewById(R.id.menu_img) as ImageView
    }

    override fun getItemCount(): Int {
        return rmActions.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.card_rm_action_item, viewGroup, false)
        val vh = ViewHolder(v)
        return vh
    }

    /**
     * Attaches fresh listeners that capture this position's RmActionEntity, so later clicks act on
     * that entity rather than on an index that may have shifted.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val rmAction = rmActions[i]
        val popupMenuListener = View.OnClickListener { view ->
            popupMenu = PopupMenu(activity, view)
            popupMenu!!.inflate(R.menu.rm_popup_menu)
            popupMenu!!.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                    val itemId = menuItem.itemId;
                    when (itemId) {
                        R.id.rm_action_rename_id -> {
                            val builder = AlertDialog.Builder(activity)

                            builder.setTitle(R.string.dialog_rm_action_rename)

                            val editText = EditText(activity)
                            val editTextParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                            editText.setLayoutParams(editTextParams)
                            editText.setText(rmAction.name)
                            builder.setView(editText)

                            // Empty input leaves the name unchanged; otherwise the new name is
                            // saved to the database and every row is rebound to show it.
                            builder.setPositiveButton(R.string.dialog_ok, DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                                val editTextString = editText.text
                                if (editTextString.length > 0) {
                                    rmAction.name = editText.text.toString()
                                    val databaseHelper = DatabaseHelperManager.getHelper()
                                    databaseHelper.getRmActionDao().update(rmAction)
                                    notifyDataSetChanged()
                                }
                            })

                            builder.setNegativeButton(R.string.dialog_cancel, CancelClickListener)

                            dialog = builder.show()
                            return true
                        }

                        R.id.rm_action_delete_id -> {
                            // Handed to the confirm dialog; when invoked, it removes the row from
                            // the database first, then from rmActions, and notifyDataSetChanged
                            // redraws the shorter list.
                            val onClickListener = DialogInterface.OnClickListener { d: DialogInterface, i: Int ->
                                val databaseHelper = DatabaseHelperManager.getHelper()

                                databaseHelper.getRmActionDao().delete(rmAction)

                                rmActions.remove(rmAction)
                                notifyDataSetChanged()
                            };

                            val message = activity.getString(R.string.dialog_delete_rm_action)
                            dialog = DialogFactory.createConfirmDialog(activity, "", message, onClickListener)
                            dialog!!.show()
                            return true
                        }

                        R.id.rm_action_export_id -> {
                            val clipboardManager: ClipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
                            val description = activity.getString(R.string.notification_rm_code_exported_to_clipboard)
                            // Copies the stored code string unchanged, using the notification text
                            // as the clip label.
                            val clipData = ClipData.newPlainText(description, rmAction.data)
                            clipboardManager.setPrimaryClip(clipData)
                            showSnackbar(activity, activity.getString(R.string.notification_rm_code_exported_to_clipboard))
                            return true
                        }

                        R.id.rm_action_export_url_id -> {
                            val clipboardManager: ClipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
                            val wifiManager: WifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            val wifiInfo = wifiManager.connectionInfo
                            // The phone's own Wi-Fi IPv4 address, formatted as a dotted quad,
                            // becomes the URL host.
                            val ip = Formatter.formatIpAddress(wifiInfo.getIpAddress())

                            // The port comes from the default shared preferences and falls back to
                            // "80" when no value is stored.
                            val port = loadDefaultPreferences().getString(PreferenceKeys.getHttpBridgePortKey(), "80")

                            val rmActionUrl = "http://$ip:$port/${deviceEntity.mac}/run/id/${rmAction.pkId}/"

                            val description = activity.getString(R.string.notification_url_exported_to_clipboard)
                            val clipData = ClipData.newPlainText(description, rmActionUrl)
                            clipboardManager.setPrimaryClip(clipData)
                            showSnackbar(activity, activity.getString(R.string.notification_url_exported_to_clipboard))
                            return true
                        }
                    }

                    // Unknown menu items return false, so the click is not reported as handled.
                    return false
                }
            })

            popupMenu!!.setOnDismissListener(MenuDismissListener)
            popupMenu!!.show();
        }

        // Tapping a card runs the action; the snackbar appears at once, without waiting for the
        // send to finish.
        val rmRunListener = View.OnClickListener {
            // sends the stored code to the device off the UI thread
            GlobalScope.launch(Dispatchers.IO) {
                // The stored code string is passed through HexNetUtils.fromHex before it is sent
                // to the device.
                broadlinkApi.sendData(deviceEntity, HexNetUtils.fromHex(rmAction.data!!))
            }

            Snackbar.make(activity.findViewById(android.R.id.content), R.string.notification_rm_action_run, Snackbar.LENGTH_SHORT)
                    .show()
        }

        viewHolder.actionName.text = rmAction.name
        viewHolder.menuImg.setOnClickListener(popupMenuListener)
        viewHolder.cardView.setOnClickListener(rmRunListener)
    }

    /**
     * Posts to the UI thread so that callers on any thread can use it; the snackbar attaches to
     * the activity's content root.
     */
    private fun showSnackbar(activity: Activity, msg: String) {
        activity.runOnUiThread {
            Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
                    .show()
        }
    }

    private fun loadDefaultPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(activity)
    }

    /**
     * Closes whichever dialog and popup were opened last; each one is skipped if it was never
     * created.
     */
    fun dismissMenus() {
        if (dialog != null) {
            dialog!!.dismiss()
        }

        if (popupMenu != null) {
            popupMenu!!.dismiss()
        }
    }
}
