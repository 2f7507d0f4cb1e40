/*
 * Connects local events to the MQTT connection held by MqttService. It turns EventBus device
 * events and the system battery broadcast into publishes on topics built from the hub id, device
 * MAC and a reading name, and it subscribes per-device listeners to command topics. MqttService
 * drives the order of calls: after a successful connect it calls subscribeDevices and then
 * register, and on disconnect or connection loss it calls unsubscribeAll and then unregister. Each
 * publish and subscribe goes through MqttService, which only logs and drops the call when it is
 * not connected.
 */
package ua.com.gallatec.broadlinkclient.service.command

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ua.com.gallatec.hub.common.model.dto.DeviceEvent
import ua.com.gallatec.hub.common.model.dto.HubEvent
import ua.com.gallatec.hub.common.model.dto.S1CSensorsEvent
import ua.com.gallatec.hub.common.model.dto.SocketEnergyEvent
import ua.com.gallatec.hub.common.model.dto.SocketStateEvent
import ua.com.gallatec.broadlinkclient.BroadlinkApi
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider
import ua.com.gallatec.broadlinkclient.service.mqtt.RunStatusListener
import ua.com.gallatec.broadlinkclient.service.mqtt.SocketStateListener

class MqttMessenger(val mqttService: MqttService, private val deviceCatalog: DeviceCatalog, private val broadlinkApi: BroadlinkApi, val context: Context) {

    private val tag = "MqttMessenger"
    private val deviceIdProvider = DeviceIdProvider(context)
    /**
     * Every topic passed to MqttService.subscribe is recorded here, even when that call only
     * logged a failure, so unsubscribeAll can undo exactly these topics.
     */
    private val subscribedTopics = CopyOnWriteArrayList<String>()

    private val batteryReceiver = object : BroadcastReceiver() {

        override fun onReceive(ctxt: Context, intent: Intent) {
            // If the "level" extra is missing, it reads as 0. A level of 87 is published as the
            // payload "87" on hubId/polling/battery.
            val batteryLevel = intent.getIntExtra("level", 0)
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Uses the same hub-id lookup as subscribeDevices, falling back to the IMEI when the
            // preference is unset, so battery topics share their first segment with the command
            // topics.
            val hubId = preferences.getString(PreferenceKeys.getHubIdKey(), deviceIdProvider.getImei())

            val pathBuilder = PathBuilder()
            val batteryTopic = pathBuilder.append(hubId).append("polling").append("battery").getPath()
            // The try keeps a publish exception from escaping onReceive; a failed publish is only
            // logged.
            try {
                mqttService.publish(batteryTopic, batteryLevel.toString().toByteArray())
            } catch (e: Exception) {
                Log.w(tag, "Something went wrong: " + e.message)
            }

        }
    }

    /**
     * Starts a new builder with the hub id, the device MAC and "polling", so each publish below
     * calls it again to get its own topic rather than appending to a shared path.
     */
    private fun buildTopic(message: HubEvent): PathBuilder {
        val pathBuilder = PathBuilder()
        return pathBuilder.append(message.hubId).append(message.broadlinkDeviceInfo.deviceMac).append("polling")
    }

    // Topic: HUB_ID/DEVICE_MAC/POLLING_DATA/VALUES
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(message: DeviceEvent) {

        // ASYNC runs this on an EventBus background thread, so the five blocking publishes do not
        // hold up the poster. For example, a temperature of 23.5 goes out as "23.5" on
        // hubId/mac/polling/temperature.
        mqttService.publish(buildTopic(message).append("temperature").getPath(), "${message.temperature}".toByteArray())
        mqttService.publish(buildTopic(message).append("humidity").getPath(), "${message.humidity}".toByteArray())
        mqttService.publish(buildTopic(message).append("airQuality").getPath(), "${message.airQuality}".toByteArray())
        mqttService.publish(buildTopic(message).append("light").getPath(), "${message.light}".toByteArray())
        mqttService.publish(buildTopic(message).append("noise").getPath(), "${message.noise}".toByteArray())

    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(message: S1CSensorsEvent) {
        // Publishes one status topic per sensor, keyed by its serial; an empty sensor list
        // publishes only the alarm topic below.
        message.sensors.forEach { sensor ->
            mqttService.publish(
                buildTopic(message).append(sensor.serial).append("status").getPath(),
                "${sensor.status}".toByteArray()
            )
        }
        mqttService.publish(
            buildTopic(message).append("alarm").getPath(),
            "${message.alarmSettings.alarmMode.status}".toByteArray()
        )
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(message: SocketEnergyEvent) {
        mqttService.publish(buildTopic(message).append("socketEnergy").getPath(), "${message.socketEnergy}".toByteArray())
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(message: SocketStateEvent) {
        // Maps the flag to a number, so the payload is "1" or "0" rather than "true" or "false".
        val state: Byte = if (message.socketEnabled) {
            1
        } else {
            0
        }
        mqttService.publish(buildTopic(message).append("socketState").getPath(), "$state".toByteArray())
    }

    private fun subscribe(topic: String, listener: IMqttMessageListener) {
        mqttService.subscribe(topic, listener)
        subscribedTopics.add(topic)
        Log.d(tag, "Subscribed to: $topic")
    }

    /**
     * EventBus throws if this object is already registered, and unregisterReceiver throws for a
     * receiver that is not registered, so each register must be matched by exactly one unregister.
     */
    fun register() {
        Log.d(tag, "Register MQTT")
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        EventBus.getDefault().register(this)
    }

    fun unregister() {
        Log.d(tag, "Unregister MQTT");
        context.unregisterReceiver(batteryReceiver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * For each stored device, a SmartPlug2 type gets one SocketStateListener shared by all its
     * socket topics, and a remote type gets one RunStatusListener for its run topics. A type
     * matching both checks gets both.
     */
    fun subscribeDevices() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val hubId = preferences.getString(PreferenceKeys.getHubIdKey(), deviceIdProvider.getImei())

        DatabaseHelperManager.getHelper().deviceDao.getAllDevices()
            .forEach { device ->
                if (deviceCatalog.isSmartPlug2Device(device.type!!)) {
                    val socketStateListener = SocketStateListener(hubId, device, broadlinkApi)
                    val topics = socketStateListener.buildSocketTopics()

                    topics.forEach {
                        subscribe(it, socketStateListener)
                    }
                }

                if (deviceCatalog.isRemoteDevice(device.type!!)) {
                    val runStatusListener = RunStatusListener(hubId, device, broadlinkApi)
                    val topics = runStatusListener.buildRunTopics()

                    topics.forEach {
                        subscribe(it, runStatusListener)
                    }
                }
            }
    }

    fun unsubscribeAll() {
        // The copy-on-write list iterates over a snapshot, so removing each topic inside the loop
        // is allowed and leaves the list empty afterwards.
        subscribedTopics.forEach { subscriptionTopic ->
            Log.d(tag, "Unsubscribing from: $subscriptionTopic")
            mqttService.unsubscribe(subscriptionTopic)
            subscribedTopics.remove(subscriptionTopic)
        }
    }
}
