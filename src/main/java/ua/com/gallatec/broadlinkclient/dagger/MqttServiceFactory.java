/*
 * Bridges AppModule.provideMqttService to Dagger's Factory interface: the component passes the
 * module plus connectivity, catalog and API providers, and each get resolves them and calls the
 * module. Nothing is cached here; the one shared MqttService in the app comes from
 * DaggerAppComponent wrapping this factory in DoubleCheck. A null service from the module throws
 * instead of being returned.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;

/**
 * Builds MqttService through AppModule.provideMqttService. Here the catalog comes before
 * BroadlinkApi, unlike DevicePollerFactory, so keep create, the constructor and the module
 * call aligned.
 */
public final class MqttServiceFactory implements Factory<MqttService> {
  private final AppModule module;

  private final Provider<ConnectivityManager> connectivityManagerProvider;

  private final Provider<DeviceCatalog> deviceCatalogProvider;

  private final Provider<BroadlinkApi> broadlinkApiProvider;

  /**
   * Fields are final and set once here; the asserts check for null only when Java assertions are
   * enabled.
   */
  public MqttServiceFactory(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<BroadlinkApi> broadlinkApiProvider) {
    assert module != null;
    this.module = module;
    assert connectivityManagerProvider != null;
    this.connectivityManagerProvider = connectivityManagerProvider;
    assert deviceCatalogProvider != null;
    this.deviceCatalogProvider = deviceCatalogProvider;
    assert broadlinkApiProvider != null;
    this.broadlinkApiProvider = broadlinkApiProvider;
  }

  @Override
  public MqttService get() {
    return provideMqttService();
  }

  /**
   * DaggerAppComponent calls this with providers that are already memoized, so each MqttService
   * argument is the same instance the other services receive.
   */
  public static Factory<MqttService> create(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<BroadlinkApi> broadlinkApiProvider) {
    return new MqttServiceFactory(
        module, connectivityManagerProvider, deviceCatalogProvider, broadlinkApiProvider);
  }

  /**
   * Resolves connectivity, catalog, then BroadlinkApi, matching provideMqttService's
   * parameters.
   */
  public MqttService provideMqttService() {
    // Providers are resolved only at this point, so building the MQTT service can be the first
    // thing that creates the shared catalog or BroadlinkApi.
    return Preconditions.checkNotNull(
        module.provideMqttService(
            connectivityManagerProvider.get(),
            deviceCatalogProvider.get(),
            broadlinkApiProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
