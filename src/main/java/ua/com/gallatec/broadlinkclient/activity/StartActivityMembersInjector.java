/*
 * Wires StartActivity to its network, device API, device store, poller, catalog, MQTT and HTTP
 * bridge services by copying each provider's result into a field. The providers are fixed at
 * construction and only read in injectMembers, so one injector can serve any number of activity
 * instances. Fields are filled in the order their providers are queried, which matters only if a
 * provider's get() has side effects.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.net.ConnectivityManager;

import dagger.MembersInjector;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;
import ua.com.gallatec.broadlinkclient.service.http.HttpBridge;

/**
 * Fills StartActivity's seven service fields, one from each provider.
 */
public final class StartActivityMembersInjector implements MembersInjector<StartActivity> {
  /**
   * Each provider field pairs with exactly one activity field; the DeviceEventStore provider feeds
   * the activity field named deviceEventCache.
   */
  private final Provider<ConnectivityManager> connectivityManagerProvider;
  private final Provider<BroadlinkApi> broadlinkApiProvider;
  private final Provider<DeviceEventStore> deviceStoreProvider;
  private final Provider<DevicePoller> devicePollerProvider;
  private final Provider<DeviceCatalog> deviceCatalogProvider;
  private final Provider<MqttService> mqttServiceProvider;
  private final Provider<HttpBridge> httpBridgeProvider;

  public StartActivityMembersInjector(
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<BroadlinkApi> broadlinkApiProvider,
      Provider<DeviceEventStore> deviceStoreProvider,
      Provider<DevicePoller> devicePollerProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<MqttService> mqttServiceProvider,
      Provider<HttpBridge> httpBridgeProvider) {
    // These null checks run only with assertions enabled, so in a normal run a null provider is
    // accepted and surfaces as a NullPointerException inside injectMembers.
    assert connectivityManagerProvider != null;
    this.connectivityManagerProvider = connectivityManagerProvider;
    assert broadlinkApiProvider != null;
    this.broadlinkApiProvider = broadlinkApiProvider;
    assert deviceStoreProvider != null;
    this.deviceStoreProvider = deviceStoreProvider;
    assert devicePollerProvider != null;
    this.devicePollerProvider = devicePollerProvider;
    assert deviceCatalogProvider != null;
    this.deviceCatalogProvider = deviceCatalogProvider;
    assert mqttServiceProvider != null;
    this.mqttServiceProvider = mqttServiceProvider;
    assert httpBridgeProvider != null;
    this.httpBridgeProvider = httpBridgeProvider;
  }

  /**
   * Static factory that forwards to the constructor with the arguments in the same order; every
   * provider has a distinct type, so swapping two of them fails to compile.
   */
  public static MembersInjector<StartActivity> create(
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<BroadlinkApi> broadlinkApiProvider,
      Provider<DeviceEventStore> deviceStoreProvider,
      Provider<DevicePoller> devicePollerProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<MqttService> mqttServiceProvider,
      Provider<HttpBridge> httpBridgeProvider) {
    return new StartActivityMembersInjector(connectivityManagerProvider, broadlinkApiProvider,
        deviceStoreProvider, devicePollerProvider, deviceCatalogProvider, mqttServiceProvider,
        httpBridgeProvider);
  }

  @Override
  public void injectMembers(StartActivity instance) {
    // Rejects a null activity before touching any provider, so no provider's get() runs for a bad
    // call.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.connectivityManager = connectivityManagerProvider.get();
    instance.broadlinkApi = broadlinkApiProvider.get();
    instance.deviceEventCache = deviceStoreProvider.get();
    instance.devicePoller = devicePollerProvider.get();
    instance.deviceCatalog = deviceCatalogProvider.get();
    instance.mqttService = mqttServiceProvider.get();
    instance.httpBridge = httpBridgeProvider.get();
  }
}
