package ua.com.gallatec.broadlinkclient.activity;

import android.net.ConnectivityManager;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;
import ua.com.gallatec.broadlinkclient.service.http.HttpBridge;

/**
 * Fills the seven service fields that DevicesActivity inherits from InjectedActivity.
 * StartActivity reads the same fields but is injected through the app component instead.
 */
public final class DevicesActivityMembersInjector implements a.a_2<DevicesActivity> {
    private final javax.a.a_2<ConnectivityManager> connectivityManagerProvider;
    private final javax.a.a_2<BroadlinkApi> broadlinkApiProvider;
    private final javax.a.a_2<DeviceEventStore> deviceEventCacheProvider;
    private final javax.a.a_2<DevicePoller> devicePollerProvider;
    private final javax.a.a_2<DeviceCatalog> deviceCatalogProvider;
    private final javax.a.a_2<MqttService> mqttServiceProvider;
    private final javax.a.a_2<HttpBridge> httpBridgeProvider;

    public DevicesActivityMembersInjector(javax.a.a_2<ConnectivityManager> connectivityManagerProvider, javax.a.a_2<BroadlinkApi> broadlinkApiProvider, javax.a.a_2<DeviceEventStore> deviceEventCacheProvider, javax.a.a_2<DevicePoller> devicePollerProvider, javax.a.a_2<DeviceCatalog> deviceCatalogProvider, javax.a.a_2<MqttService> mqttServiceProvider, javax.a.a_2<HttpBridge> httpBridgeProvider) {
        // The asserts only run when assertions are enabled. Otherwise a null provider is stored
        // and fails only when a() calls it.
        assert connectivityManagerProvider != null;
        this.connectivityManagerProvider = connectivityManagerProvider;
        assert broadlinkApiProvider != null;
        this.broadlinkApiProvider = broadlinkApiProvider;
        assert deviceEventCacheProvider != null;
        this.deviceEventCacheProvider = deviceEventCacheProvider;
        assert devicePollerProvider != null;
        this.devicePollerProvider = devicePollerProvider;
        assert deviceCatalogProvider != null;
        this.deviceCatalogProvider = deviceCatalogProvider;
        assert mqttServiceProvider != null;
        this.mqttServiceProvider = mqttServiceProvider;
        assert httpBridgeProvider != null;
        this.httpBridgeProvider = httpBridgeProvider;
    }

    @Override
    public void a(DevicesActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Assigned in parameter order. No field depends on another, so the order has no
            // effect.
            instance.connectivityManager = this.connectivityManagerProvider.a();
            instance.broadlinkApi = this.broadlinkApiProvider.a();
            instance.deviceEventCache = this.deviceEventCacheProvider.a();
            instance.devicePoller = this.devicePollerProvider.a();
            instance.deviceCatalog = this.deviceCatalogProvider.a();
            instance.mqttService = this.mqttServiceProvider.a();
            instance.httpBridge = this.httpBridgeProvider.a();
        }
    }

    /**
     * Same as the constructor, typed as the injector interface. Arguments must follow the
     * constructor's order, because two wrong providers of the same type would compile.
     */
    public static a.a_2<DevicesActivity> create(javax.a.a_2<ConnectivityManager> connectivityManagerProvider, javax.a.a_2<BroadlinkApi> broadlinkApiProvider, javax.a.a_2<DeviceEventStore> deviceEventCacheProvider, javax.a.a_2<DevicePoller> devicePollerProvider, javax.a.a_2<DeviceCatalog> deviceCatalogProvider, javax.a.a_2<MqttService> mqttServiceProvider, javax.a.a_2<HttpBridge> httpBridgeProvider) {
        return new DevicesActivityMembersInjector(connectivityManagerProvider, broadlinkApiProvider, deviceEventCacheProvider, devicePollerProvider, deviceCatalogProvider, mqttServiceProvider, httpBridgeProvider);
    }
}
