/*
 * Dagger members injector that sets seven public fields of a DevicesActivity from providers kept
 * since construction. An injector comes from the constructor or from the static create, which
 * passes the same seven providers in the same order. Each injectMembers call asks every provider
 * again with get(), so whether an activity gets a shared or a fresh object depends on the
 * provider's binding, not on this class.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.net.ConnectivityManager;

import dagger.MembersInjector;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;
import ua.com.gallatec.broadlinkclient.service.http.HttpBridge;

public final class DevicesActivityMembersInjector implements MembersInjector<DevicesActivity> {
    private final Provider<ConnectivityManager> connectivityManagerProvider;
    private final Provider<BroadlinkApi> broadlinkApiProvider;
    /**
     * Feeds the activity's deviceEventCache field, while the provider itself yields a
     * DeviceEventStore.
     */
    private final Provider<DeviceEventStore> deviceEventCacheProvider;
    private final Provider<DevicePoller> devicePollerProvider;
    private final Provider<DeviceCatalog> deviceCatalogProvider;
    private final Provider<MqttService> mqttServiceProvider;
    private final Provider<HttpBridge> httpBridgeProvider;

    public DevicesActivityMembersInjector(Provider<ConnectivityManager> connectivityManagerProvider, Provider<BroadlinkApi> broadlinkApiProvider, Provider<DeviceEventStore> deviceEventCacheProvider, Provider<DevicePoller> devicePollerProvider, Provider<DeviceCatalog> deviceCatalogProvider, Provider<MqttService> mqttServiceProvider, Provider<HttpBridge> httpBridgeProvider) {
        // The asserts only run when assertions are enabled. Otherwise a null provider is stored
        // and fails only when injectMembers calls it.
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
    public void injectMembers(DevicesActivity instance) {
        // A null target is rejected before any provider is touched, so no get() runs and nothing
        // is created.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Providers are asked in field order, one get() each. If one throws, the fields above
            // it stay set and those below keep their old values.
            instance.connectivityManager = this.connectivityManagerProvider.get();
            instance.broadlinkApi = this.broadlinkApiProvider.get();
            instance.deviceEventCache = this.deviceEventCacheProvider.get();
            instance.devicePoller = this.devicePollerProvider.get();
            instance.deviceCatalog = this.deviceCatalogProvider.get();
            instance.mqttService = this.mqttServiceProvider.get();
            instance.httpBridge = this.httpBridgeProvider.get();
        }
    }

    /**
     * Plain factory that does the same as the constructor, with the same argument order.
     */
    public static MembersInjector<DevicesActivity> create(Provider<ConnectivityManager> connectivityManagerProvider, Provider<BroadlinkApi> broadlinkApiProvider, Provider<DeviceEventStore> deviceEventCacheProvider, Provider<DevicePoller> devicePollerProvider, Provider<DeviceCatalog> deviceCatalogProvider, Provider<MqttService> mqttServiceProvider, Provider<HttpBridge> httpBridgeProvider) {
        return new DevicesActivityMembersInjector(connectivityManagerProvider, broadlinkApiProvider, deviceEventCacheProvider, devicePollerProvider, deviceCatalogProvider, mqttServiceProvider, httpBridgeProvider);
    }
}
