/*
 * Shows the sensors of one S1C alarm device and lets the user change its alarm mode. onCreate
 * looks up the device record by the MAC passed in the arguments. onCreateView fills the sensor
 * list from the shared deviceEventCache. While the fragment is started it is registered on the
 * default EventBus, so S1CSensorsEvent posts for this device refresh the list on the main thread.
 * The options menu opens a dialog seeded from the same cache; its OK button builds
 * S1CAlarmSettings and sends them through broadlinkApi in a BackgroundTask, then reports success
 * with a Snackbar or failure with a Toast.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.Toast
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.hub.common.model.dto.S1CSensorsEvent
import ua.com.gallatec.broadlink.model.S1CAlarmMode
import ua.com.gallatec.broadlink.model.S1CAlarmSettings
import ua.com.gallatec.broadlinkclient.BackgroundTask
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.activity.adapter.S1cSensorAdapter
import ua.com.gallatec.broadlinkclient.activity.ui.DeviceArgs
import ua.com.gallatec.broadlinkclient.dagger.App
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity

class S1cAlarmFragment : InjectedFragment() {
    private lateinit var s1cSensorAdapter: S1cSensorAdapter
    private lateinit var deviceEntity: DeviceEntity
    private val tag = "S1CFragment"

    /**
     * Holds the most recently shown alarm dialog so onStop can dismiss it; it stays null until the
     * dialog has been opened once.
     */
    private var alarmDialog: AlertDialog? = null

    // Shows the current alarm settings and sends the chosen ones to the device in the background
    private fun showAlarmModeDialog() {
        val activity = activity
        val inflater = activity.layoutInflater
        val body = inflater.inflate(R.layout.view_s1c_alarm, null)
        val alarmModes = body.findViewById(R.id.s1c_mode) as RadioGroup
        val alarmSound = body.findViewById(R.id.s1c_alarm_sound_enabled) as CheckBox
        val notificationSound = body.findViewById(R.id.s1c_notification_sound_enabled) as CheckBox

        val deviceEventCache = deviceEventCache
        // Cached events are keyed by device MAC; with no cached entry the dialog opens with no
        // mode selected and the checkboxes left in their layout state.
        val cachedDeviceInfo = deviceEventCache.s1cSensorsEvents[deviceEntity.mac]
        cachedDeviceInfo?.let {
            val s1CAlarmSettings = it.alarmSettings
            // A null alarm mode leaves the radio group unchecked.
            s1CAlarmSettings.alarmMode?.let { alarmMode ->
                when (alarmMode) {
                    S1CAlarmMode.ARMED -> alarmModes.check(R.id.s1c_mode_armed)
                    S1CAlarmMode.PARTIAL_ARMED -> alarmModes.check(R.id.s1c_mode_partial_armed)
                    S1CAlarmMode.DISARMED -> alarmModes.check(R.id.s1c_mode_disarmed)
                }
            }
            alarmSound.isChecked = s1CAlarmSettings.isEnableAlarmSound
            notificationSound.isChecked = s1CAlarmSettings.isEnableNotificationSound
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.s1c_alarm_mode)
        builder.setView(body)

        builder.setNegativeButton(R.string.dialog_cancel, CancelClickListener())
        val okButton = DialogInterface.OnClickListener { _, _ ->
            val backgroundTask = BackgroundTask({
                // The radio group is read only when OK is pressed; if nothing is checked, ARMED is
                // sent, so opening the dialog without a cached mode and pressing OK arms the
                // device.
                val alarmMode: S1CAlarmMode = when {
                    alarmModes.checkedRadioButtonId == R.id.s1c_mode_armed -> S1CAlarmMode.ARMED
                    alarmModes.checkedRadioButtonId == R.id.s1c_mode_disarmed -> S1CAlarmMode.DISARMED
                    alarmModes.checkedRadioButtonId == R.id.s1c_mode_partial_armed -> S1CAlarmMode.PARTIAL_ARMED
                    else -> S1CAlarmMode.ARMED
                }
                // Arguments go as mode, then notification sound, then alarm sound, which is the
                // reverse of the order in which the checkboxes are read above.
                val s = S1CAlarmSettings(alarmMode, notificationSound.isChecked, alarmSound.isChecked)
                broadlinkApi.setS1CAlarmSettings(deviceEntity, s)
            }, {
                // Nothing is shown once the fragment has left its activity.
                this@S1cAlarmFragment.activity?.let {
                    Snackbar.make(it.findViewById(android.R.id.content),
                            it.getString(R.string.notification_s1c_alarm_mode_applied), Snackbar.LENGTH_SHORT).show()
                }
            }, { e ->
                Log.e(tag, "Error: ", e)
                // The Toast is posted through a main-looper Handler so it is shown on the UI
                // thread whichever thread runs this error callback.
                Handler(Looper.getMainLooper()).post { this@S1cAlarmFragment.activity?.let { Toast.makeText(it, it.getString(R.string.error_unable_apply_alarm_mode), Toast.LENGTH_LONG).show() } }
            })
            backgroundTask.execute()
        }
        builder.setPositiveButton(R.string.dialog_ok, okButton)

        // show() builds and displays the dialog in one call; the returned dialog is kept for
        // onStop.
        alarmDialog = builder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val appComponent = App.getAppComponent()
        appComponent.inject(this)
        val deviceArgs = arguments

        // The MAC arrives as a Serializable under the DeviceArgs key and is cast to String.
        // deviceEntity must be set here before onCreateView or any event handler reads it.
        val deviceMac = deviceArgs.getSerializable(DeviceArgs.getDeviceMacKey())
        val databaseHelper = DatabaseHelperManager.getHelper()
        deviceEntity = databaseHelper.deviceDao.getDeviceById(deviceMac as String)

        s1cSensorAdapter = S1cSensorAdapter(activity)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops menu items added by the activity or other fragments, so only the
        // items from menu_s1c remain.
        menu.clear()
        inflater.inflate(R.menu.menu_s1c, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_device_s1c, container, false)

        val toolbar = view.findViewById(R.id.toolbar_s1c) as Toolbar
        toolbar.title = deviceEntity.name
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The toolbar back arrow pops the fragment back stack instead of finishing the activity.
        toolbar.setNavigationOnClickListener { fragmentManager.popBackStack() }
        (activity as AppCompatActivity).setSupportActionBar(toolbar)

        val sensorList = view.findViewById(R.id.s1cSensorAdapter) as RecyclerView
        sensorList.layoutManager = LinearLayoutManager(activity)
        // Fixed size lets the RecyclerView skip relayout of its own bounds when the adapter
        // content changes.
        sensorList.setHasFixedSize(true)
        sensorList.adapter = s1cSensorAdapter
        val cacheDeviceInfo = deviceEventCache.s1cSensorsEvents[deviceEntity.mac]
        // Only the cached snapshot is shown at creation; later changes arrive through
        // onMessageEvent.
        cacheDeviceInfo?.let { s1cSensorAdapter.setSensorData(it) }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Only events from this fragment's device refresh the sensor list
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: S1CSensorsEvent) {
        val mac = event.broadlinkDeviceInfo.deviceMac
        val myMac = deviceEntity.mac
        if (myMac == mac) {
            s1cSensorAdapter.setSensorData(event)
            // Unlike the initial fill in onCreateView, this update happens after the list is
            // displayed, so the adapter must be told to redraw.
            s1cSensorAdapter.notifyDataSetChanged()
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                activity.onBackPressed()
                return true
            }
            R.id.action_alarm_mode -> {
                showAlarmModeDialog()
                // After opening the dialog the item is still passed to the superclass, and its
                // result is returned.
                return super.onOptionsItemSelected(menuItem)
            }
            else -> return super.onOptionsItemSelected(menuItem)
        }

    }

    override fun onStart() {
        super.onStart()
        // Registration here pairs with unregistration in onStop, so sensor events are delivered
        // only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // An alarm dialog that is still open is closed when the fragment stops, so it is not left
        // showing after the fragment stops.
        alarmDialog?.dismiss()
        EventBus.getDefault().unregister(this)
    }

    private class CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Cancel closes the dialog without sending any settings.
            dialog.cancel()
        }

    }
}
