/*
 * Keeps the most recent device event of each kind for every device MAC address, plus two
 * connection flags, all fed by the default EventBus. The constructor registers the instance. From
 * then on, EventBus routes each posted event to the onMessageEvent overload whose parameter type
 * matches it. The four device handlers run on background threads and overwrite the previous entry
 * for the same MAC, while the two flag handlers run on the main thread. The getters hand out the
 * maps themselves, so readers see entries appear and change.
 */
package ua.com.gallatec.broadlinkclient.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ua.com.gallatec.hub.common.model.dto.DeviceEvent;
import ua.com.gallatec.hub.common.model.dto.S1CSensorsEvent;
import ua.com.gallatec.hub.common.model.dto.SocketEnergyEvent;
import ua.com.gallatec.hub.common.model.dto.SocketStateEvent;
import ua.com.gallatec.broadlinkclient.model.event.HttpBridgeEnabledStateEvent;
import ua.com.gallatec.broadlinkclient.model.event.MqttConnectionStateEvent;

public final class DeviceEventStore {
    /**
     * Both flags start false and then follow the latest state event received.
     */
    private boolean mqttConnected;
    private boolean httpBridgeEnabled;

    private final Map<String, DeviceEvent> deviceEvents;
    private final Map<String, SocketEnergyEvent> socketEnergyEvents;
    private final Map<String, SocketStateEvent> socketStateEvents;
    private final Map<String, S1CSensorsEvent> s1cSensorsEvents;

    public DeviceEventStore() {
        EventBus.getDefault().register(this);
        // Concurrent maps are used because ASYNC handlers can run on several threads at once.
        // ConcurrentHashMap rejects null keys and values, so an event whose MAC is null makes put
        // throw.
        this.deviceEvents = new ConcurrentHashMap<>();
        this.socketEnergyEvents = new ConcurrentHashMap<>();
        this.socketStateEvents = new ConcurrentHashMap<>();
        this.s1cSensorsEvents = new ConcurrentHashMap<>();
    }

    public final boolean isMqttConnected() {
        return this.mqttConnected;
    }

    public final boolean isHttpBridgeEnabled() {
        return this.httpBridgeEnabled;
    }

    /**
     * Returns the live map, which async handlers keep writing to; it is safe to read meanwhile.
     */
    public final Map<String, DeviceEvent> getDeviceEvents() {
        return this.deviceEvents;
    }

    public final Map<String, SocketEnergyEvent> getSocketEnergyEvents() {
        return this.socketEnergyEvents;
    }

    public final Map<String, SocketStateEvent> getSocketStateEvents() {
        return this.socketStateEvents;
    }

    public final Map<String, S1CSensorsEvent> getS1cSensorsEvents() {
        return this.s1cSensorsEvents;
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(DeviceEvent event) {
        // A second event for the same MAC replaces the first, and no history is kept; the other
        // three device handlers behave the same way.
        this.deviceEvents.put(event.getBroadlinkDeviceInfo().getDeviceMac(), event);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(S1CSensorsEvent event) {
        this.s1cSensorsEvents.put(event.getBroadlinkDeviceInfo().getDeviceMac(), event);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(SocketEnergyEvent event) {
        this.socketEnergyEvents.put(event.getBroadlinkDeviceInfo().getDeviceMac(), event);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(SocketStateEvent event) {
        this.socketStateEvents.put(event.getBroadlinkDeviceInfo().getDeviceMac(), event);
    }

    /**
     * The two flags are written only on the main thread.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(HttpBridgeEnabledStateEvent event) {
        this.httpBridgeEnabled = event.isEnabled();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(MqttConnectionStateEvent event) {
        // Holds the connected value of the latest MqttConnectionStateEvent.
        this.mqttConnected = event.isConnected();
    }
}
