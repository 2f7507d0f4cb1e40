package ua.com.gallatec.broadlinkclient.dagger;

import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;

/**
 * Builds MqttService through AppModule.provideDiscoveryService. Here the catalog comes before
 * BroadlinkApi, unlike ConnectionServiceFactory, so keep create, the constructor and the module
 * call aligned.
 */
public final class DiscoveryServiceFactory implements Factory<MqttService> {
  private final AppModule module;

  private final Provider<ConnectivityManager> connectivityManagerProvider;

  private final Provider<DeviceCatalog> deviceCatalogProvider;

  private final Provider<BroadlinkApi> wifiHelperProvider;

  public DiscoveryServiceFactory(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<BroadlinkApi> wifiHelperProvider) {
    // Asserts run only with assertions enabled; without them nulls surface in get().
    assert module != null;
    this.module = module;
    assert connectivityManagerProvider != null;
    this.connectivityManagerProvider = connectivityManagerProvider;
    assert deviceCatalogProvider != null;
    this.deviceCatalogProvider = deviceCatalogProvider;
    assert wifiHelperProvider != null;
    this.wifiHelperProvider = wifiHelperProvider;
  }

  @Override
  public MqttService get() {
    return provideDiscoveryService();
  }

  public static Factory<MqttService> create(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<BroadlinkApi> wifiHelperProvider) {
    return new DiscoveryServiceFactory(
        module, connectivityManagerProvider, deviceCatalogProvider, wifiHelperProvider);
  }

  /**
   * Resolves connectivity, catalog, then BroadlinkApi, matching provideDiscoveryService's
   * parameters.
   */
  public MqttService provideDiscoveryService() {
    return Preconditions.checkNotNull(
        module.provideDiscoveryService(
            connectivityManagerProvider.get(),
            deviceCatalogProvider.get(),
            wifiHelperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
