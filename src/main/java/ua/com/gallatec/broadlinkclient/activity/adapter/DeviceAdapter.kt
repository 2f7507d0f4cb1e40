/*
 * Shows stored devices as cards in a RecyclerView, each listing its address with port, MAC and
 * name. The overflow icon on a card opens a popup menu: delete asks for confirmation, removes the
 * record from the database, posts a DeviceHolder event and drops the row; rename edits the name in
 * a dialog and saves it. Tapping the card asks deviceCatalog for the device type and opens the
 * matching fragment with the MAC in its arguments. deviceCatalog must be assigned before any card
 * is tapped, and dismissPopups closes whatever popup or dialog was opened last.
 */
package ua.com.gallatec.broadlinkclient.activity.adapter

import android.app.Activity
import android.app.Fragment
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.activity.DeviceFragment
import ua.com.gallatec.broadlinkclient.activity.RmDeviceFragment
import ua.com.gallatec.broadlinkclient.activity.S1cAlarmFragment
import ua.com.gallatec.broadlinkclient.activity.Sp2DeviceFragment
import ua.com.gallatec.broadlinkclient.activity.ui.DeviceArgs
import ua.com.gallatec.broadlinkclient.activity.ui.DialogFactory
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity
import ua.com.gallatec.broadlinkclient.model.event.DeviceHolder
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog

class DeviceAdapter(
        var devices: MutableList<DeviceEntity>,
        private val activity: Activity
): RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> () {

    /**
     * Never set inside this class; tapping a card before the owner assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deviceCatalog :DeviceCatalog

    /**
     * Holds only the most recently opened popup, overwritten on each menu click, so dismissPopups
     * can close it later.
     */
    private var popupMenu: PopupMenu? = null

    /**
     * Holds the last delete or rename dialog; an older one is no longer reachable once a new one
     * opens.
     */
    private var dialog: AlertDialog? = null

    override fun getItemCount() = devices.size

    /**
     * Replaces the whole content area and adds the transaction to the back stack, so Back returns
     * to the device list.
     */
    private fun replaceFragment(fragment: Fragment){
        activity.fragmentManager
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit()
    }

    /**
     * The safe calls make this a no-op when nothing has been opened yet.
     */
    fun dismissPopups(){
        dialog?.dismiss()
        popupMenu?.dismiss()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): DeviceViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.card_device_item, viewGroup, false)

        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: DeviceViewHolder, i: Int){

        val device = devices[i]
        val name = device.name

        // The device and name are captured at bind time, so each card's menu acts on the entity
        // shown in that row.
        val menuListener = View.OnClickListener { view ->
            popupMenu = PopupMenu(activity, view)
            popupMenu!!.inflate(R.menu.device_popupmenu)
            popupMenu!!.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                when(item.itemId){
                    R.id.device_action_delete_id -> {

                        val listener = DialogInterface.OnClickListener { _, _ ->
                            val helper = DatabaseHelperManager.getHelper()
                            // The !! throws if the database helper is unavailable; the row then
                            // stays in the list.
                            helper!!.deviceDao.delete(device)

                            // Posted after the database delete and before the list changes, so
                            // subscribers hear of it while the adapter still holds the entity.
                            EventBus.getDefault().post(DeviceHolder(device))

                            devices.remove(device)
                            // Redraws every row, because the removed position is not tracked here.
                            notifyDataSetChanged()
                        }

                        dialog = DialogFactory.createConfirmDialog(
                                activity,
                                "",
                                activity.getString(R.string.dialog_delete_device),
                                listener)

                        dialog!!.show()

                        true
                    }
                    R.id.device_action_rename_id -> {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(R.string.dialog_device_rename)
                        val text = EditText(activity)
                        text.layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        text.setText(name)

                        builder.setView(text)

                        builder.setPositiveButton(R.string.dialog_ok) { _, _ ->
                            if (text.text.isNotEmpty()){
                                device.name = text.text.toString()
                                val helper = DatabaseHelperManager.getHelper()
                                helper!!.deviceDao.update(device)

                                // Rebinding picks up the new name, because onBindViewHolder reads
                                // device.name again.
                                notifyDataSetChanged()
                            }
                        }
                        builder.setNegativeButton(R.string.dialog_cancel) { di, _ -> di.cancel() }

                        dialog = builder.show()

                        true
                    }

                    else -> false
                }
            })
            // The dismiss listener does nothing; the popup reference stays set after the popup
            // closes.
            popupMenu!!.setOnDismissListener(PopupMenu.OnDismissListener {})
            popupMenu!!.show()
        }

        val cardListener = View.OnClickListener { _ ->
            val bundle = Bundle()
            bundle.putSerializable(DeviceArgs.getDeviceMacKey(), device.mac)
            // A null type throws here before any fragment is chosen.
            val type = device.type!!
            // The checks run in order and the first match wins, so a type accepted by several
            // catalog checks opens the earliest fragment listed.
            when{
                deviceCatalog.isSmartPlug2Device(type) -> {
                    val fragment = Sp2DeviceFragment()
                    fragment.arguments = bundle
                    replaceFragment(fragment)
                }
                deviceCatalog.isGeneralDevice(type) -> {
                    val fragment = DeviceFragment()
                    fragment.arguments = bundle
                    replaceFragment(fragment)
                }
                deviceCatalog.isRemoteDevice(type) -> {
                    val fragment = RmDeviceFragment()
                    fragment.arguments = bundle
                    replaceFragment(fragment)
                }
                deviceCatalog.isSensorDevice(type) -> {
                    val fragment = S1cAlarmFragment()
                    fragment.arguments = bundle
                    replaceFragment(fragment)
                }
                else -> {
                    // Reached only when none of the four catalog checks accepts the type; the user
                    // stays on the list.
                    Snackbar.make(activity.findViewById(android.R.id.content),
                            activity.getString(R.string.notification_unknown_device),
                            Snackbar.LENGTH_LONG)
                            .show()
                }
            }
        }


        viewHolder.ipView.text = "${device.ip} : ${device.port}"
        viewHolder.macView.text = device.mac
        viewHolder.nameView.text = name
        viewHolder.menuImageView.setOnClickListener(menuListener)
        viewHolder.cardView.setOnClickListener(cardListener)
    }

    /**
     * Looks each view up once, when the holder is created; a cast fails if the layout gives one of
     * these ids to a view of another type.
     */
    class DeviceViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val cardView: CardView = itemView.findViewById(R.id.cv) as CardView
        val nameView: TextView = itemView.findViewById(R.id.device_name) as TextView
        val ipView: TextView = itemView.findViewById(R.id.device_ip) as TextView
        val macView: TextView = itemView.findViewById(R.id.device_mac) as TextView
        val menuImageView: ImageView = itemView.findViewById(R.id.menu_img) as ImageView
    }
}
