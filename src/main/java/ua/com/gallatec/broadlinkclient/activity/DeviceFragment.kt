/*
 * Shows the sensor readings of one device chosen by a MAC in the arguments. onCreate loads the
 * device record and builds the adapter, onCreateView wires the toolbar and list and seeds it from
 * a shared event cache, and while started, EventBus events for this MAC refresh the list.
 */
package ua.com.gallatec.broadlinkclient.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.hub.common.model.dto.DeviceEvent
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.activity.adapter.SensorAdapter
import ua.com.gallatec.broadlinkclient.activity.ui.DeviceArgs
import ua.com.gallatec.broadlinkclient.dagger.App
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity

class DeviceFragment : InjectedFragment() {

    private val TAG = "A1DeviceFragment"

    private lateinit var deviceEntity: DeviceEntity
    private lateinit var a1SensorAdapter: SensorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        App.getAppComponent().inject(this)

        // The MAC is read from the arguments under the DeviceArgs key; if it is absent or not a
        // String, the cast fails here.
        val deviceMac = arguments.getSerializable(DeviceArgs.getDeviceMacKey()) as String
        val helper = DatabaseHelperManager.getHelper()
        // deviceEntity is lateinit, so onCreateView and onMessageEvent rely on onCreate having run
        // first.
        deviceEntity = helper.deviceDao.getDeviceById(deviceMac)

        a1SensorAdapter = SensorAdapter(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_device_a1, container, false)

        val toolbar = view.findViewById(R.id.toolbar) as Toolbar
        toolbar.title = deviceEntity.name
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { fragmentManager.popBackStack() }

        val sensorList = view.findViewById(R.id.a1SensorAdapter) as RecyclerView
        sensorList.layoutManager = LinearLayoutManager(activity)
        sensorList.setHasFixedSize(true)
        sensorList.adapter = a1SensorAdapter

        // Show the last cached readings for this device, if any
        val map = deviceEventCache.deviceEvents
        // The cache is keyed by MAC; with no entry, the list stays empty until onMessageEvent
        // delivers one.
        val event = map[deviceEntity.mac]
        if (event != null) {
            a1SensorAdapter.setSensorData(event)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeviceEvent) {
        // Every DeviceEvent on the bus reaches this fragment, so events from other devices are
        // dropped by comparing MACs.
        if (deviceEntity.mac == event.broadlinkDeviceInfo.deviceMac) {
            a1SensorAdapter.setSensorData(event)
            a1SensorAdapter.notifyDataSetChanged()
        }
    }

    public override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so events posted while the fragment is stopped are
        // never delivered to it.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
