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

/**
 * Each map keeps only the latest event per device MAC. A newer event for the same MAC replaces the
 * older one.
 */
public final class DeviceEventStore {
    private boolean busy;
    private boolean connected;

    private final Map<String, DeviceEvent> discoveredDevices;
    private final Map<String, SocketEnergyEvent> deviceStates;
    private final Map<String, SocketStateEvent> deviceConfigs;
    private final Map<String, S1CSensorsEvent> deviceReports;

    public DeviceEventStore() {
        // Registration happens as soon as the store is built, so events can arrive from then on.
        // The store stays subscribed because it never unregisters.
        EventBus.getDefault().register(this);
        this.discoveredDevices = (Map)(new ConcurrentHashMap());
        this.deviceStates = (Map)(new ConcurrentHashMap());
        this.deviceConfigs = (Map)(new ConcurrentHashMap());
        this.deviceReports = (Map)(new ConcurrentHashMap());
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * Returns the live map, which async handlers keep writing to; it is safe to read meanwhile.
     */
    public final Map<String, DeviceEvent> getDiscoveredDevices() {
        return this.discoveredDevices;
    }

    public final Map<String, SocketEnergyEvent> getDeviceStates() {
        return this.deviceStates;
    }

    public final Map<String, SocketStateEvent> getDeviceConfigs() {
        return this.deviceConfigs;
    }

    public final Map<String, S1CSensorsEvent> getDeviceReports() {
        return this.deviceReports;
    }

    /**
     * ASYNC mode runs this handler on an EventBus background thread, not on the posting thread.
     */
    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(DeviceEvent event) {
        Map devices = this.discoveredDevices;
        String mac = event.getBroadlinkDeviceInfo().getDeviceMac();
        devices.put(mac, event);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(S1CSensorsEvent event) {
        Map devices = this.deviceReports;
        String mac = event.getBroadlinkDeviceInfo().getDeviceMac();
        devices.put(mac, event);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(SocketEnergyEvent event) {
        Map devices = this.deviceStates;
        String mac = event.getBroadlinkDeviceInfo().getDeviceMac();
        devices.put(mac, event);
    }

    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    public final void onMessageEvent(SocketStateEvent event) {
        Map devices = this.deviceConfigs;
        String mac = event.getBroadlinkDeviceInfo().getDeviceMac();
        devices.put(mac, event);
    }

    /**
     * The two flags are written only on the main thread. Here connected follows whether the HTTP
     * bridge is enabled.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(HttpBridgeEnabledStateEvent event) {
        this.connected = event.isEnabled();
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(MqttConnectionStateEvent event) {
        // busy follows the MQTT connection state.
        this.busy = event.isConnected();
    }
}
