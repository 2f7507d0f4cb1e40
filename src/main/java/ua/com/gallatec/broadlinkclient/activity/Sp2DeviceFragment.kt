/*
 * Shows one socket's power reading, on/off state and last update time, and lets the user switch
 * the socket on or off. onCreate loads the device entity by MAC, onCreateView fills the view from
 * deviceEventCache, and EventBus events for the same MAC keep it current between onStart and
 * onStop. A user toggle sends setSocketPower on a BackgroundTask; on success the new state is
 * written to the cache and a Snackbar is shown if the fragment is resumed. showingState stops
 * state shown from the device from being sent back to it.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.hub.common.model.dto.SocketEnergyEvent
import ua.com.gallatec.hub.common.model.dto.SocketStateEvent
import ua.com.gallatec.broadlinkclient.BackgroundTask
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.activity.ui.DeviceArgs
import ua.com.gallatec.broadlinkclient.dagger.App
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys

class Sp2DeviceFragment : InjectedFragment() {
    private val tag = "SP2DeviceFragment"
    /**
     * 24-hour time with seconds, for example 14:05:09, used only for the updated-at label.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * Set in onCreate; onCreateView, the event handlers and the toggle listener all read it, so
     * they depend on onCreate having run first.
     */
    private lateinit var deviceEntity: DeviceEntity


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.getAppComponent().inject(this)
        // Needs DeviceArgs.getDeviceMacKey() in the arguments. Without arguments the !! throws before
        // the device lookup.
        val mac = arguments!!.getSerializable(DeviceArgs.getDeviceMacKey()) as String
        deviceEntity = DatabaseHelperManager.getHelper().deviceDao.getDeviceById(mac)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_device_sp2, container, false)

        val toolbar = v.findViewById(R.id.toolbar) as Toolbar
        toolbar.title = deviceEntity.name
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { fragmentManager!!.popBackStack() }


        val toggleButton = v.findViewById(R.id.toggleButton) as ToggleButton

        // Cached events fill the view at once instead of waiting for the next event. If both kinds
        // are cached, the state event's updatedAt is written last and is the one shown.
        deviceEventCache.socketEnergyEvents[deviceEntity.mac]?.apply {
            showEnergy(socketEnergy, v)
            showUpdatedAt(updatedAt, v)
        }
        deviceEventCache.socketStateEvents[deviceEntity.mac]?.apply {
            showToggleState(socketEnabled, v)
            showUpdatedAt(updatedAt, v)
        }

        // Only user taps reach toggleSocket. Changes made by showToggleState happen while
        // showingState is true and are dropped here.
        toggleButton.setOnCheckedChangeListener { _, isChecked ->
            if (!showingState) toggleSocket(deviceEntity, isChecked)
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SocketEnergyEvent) {
        // Events for other devices are ignored. view!! relies on events arriving only between
        // onStart and onStop, which come after onCreateView.
        if (deviceEntity.mac == event.broadlinkDeviceInfo.deviceMac) {
            showEnergy(event.socketEnergy, view!!)
            showUpdatedAt(event.updatedAt, view!!)
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SocketStateEvent) {
        if (deviceEntity.mac == event.broadlinkDeviceInfo.deviceMac) {
            showToggleState(event.socketEnabled, view!!)
            showUpdatedAt(event.updatedAt, view!!)
        }
    }

    private fun showEnergy(energy: Double, view: View) {
        val socketEnergyView = view.findViewById(R.id.socketEnergy) as TextView
        // Two decimals in the default locale, so 12.345 is shown as "12.35W", or with a comma
        // where the locale uses one.
        socketEnergyView.text = String.format("%.2f", energy) + "W"

    }

    private fun showUpdatedAt(updatedAt: Long, view: View) {
        val socketUpdatedAt = view.findViewById(R.id.updated_at) as TextView
        // updatedAt is taken as epoch milliseconds and rendered as the page_updated_at text
        // followed by a time such as 14:05:09.
        socketUpdatedAt.text = String.format("%s %s", activity!!.getText(R.string.page_updated_at), timeFormat.format(
                Date(updatedAt)))
    }

    // Set while a state read from the device is shown, so the toggle listener does not send it back
    private var showingState = false

    private fun showToggleState(enabled: Boolean, view: View) {
        val toggleButton = view.findViewById(R.id.toggleButton) as ToggleButton
        // Setting isChecked calls the change listener at once, so the flag must be true around the
        // assignment and cleared straight after it.
        showingState = true
        toggleButton.isChecked = enabled
        showingState = false
    }

    private fun toggleSocket(deviceEntity: DeviceEntity, enabled: Boolean) {
        // The first lambda sends the power command, the second runs after it succeeds, and the
        // third receives the error.
        BackgroundTask({
            broadlinkApi.setSocketPower(deviceEntity, enabled)
        }, {
            // Cache the new state so it is shown when the view is recreated
            deviceEventCache.socketStateEvents[deviceEntity.mac!!] = SocketStateEvent(
                    PreferenceManager.getDefaultSharedPreferences(permanentContext).getString(PreferenceKeys.getHubIdKey(),
                            deviceIdProvider.getImei()),
                    deviceEntity.toDeviceInfo(),
                    enabled
            )
            // Showing it only while resumed keeps it off a paused screen.
            if (resumed) {
                Snackbar.make(activity!!.findViewById(android.R.id.content), getString(R.string.notification_socket_state_change), Snackbar.LENGTH_SHORT).show()
            }
        },
                {
                    Log.e(tag, "Error: ", it)
                    // runOnUiThread puts the Snackbar on the UI thread whatever thread this
                    // callback runs on. Nothing is shown once the fragment has left its activity.
                    activity?.let {
                        it.runOnUiThread {
                            Snackbar.make(it.findViewById(android.R.id.content), it.getString(R.string.error_unable_change_state), Snackbar.LENGTH_LONG).show()
                        }
                    }
                }).execute()
    }

    // Success notification is only shown while the fragment is resumed
    private var resumed: Boolean = false
    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
