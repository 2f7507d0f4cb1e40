package ua.com.gallatec.broadlinkclient.dagger;

import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;

/**
 * Builds DevicePoller through AppModule.provideConnectionService. All four dependencies are held
 * as providers and resolved on each get(), not at construction.
 */
public final class ConnectionServiceFactory implements Factory<DevicePoller> {
  private final AppModule module;

  private final Provider<ConnectivityManager> connectivityManagerProvider;

  private final Provider<BroadlinkApi> wifiHelperProvider;

  private final Provider<DeviceCatalog> deviceCatalogProvider;

  private final Provider<DeviceIdProvider> deviceNotifierProvider;

  public ConnectionServiceFactory(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<BroadlinkApi> wifiHelperProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<DeviceIdProvider> deviceNotifierProvider) {
    // Asserts run only with assertions enabled; without them a null provider is stored and
    // surfaces as a NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert connectivityManagerProvider != null;
    this.connectivityManagerProvider = connectivityManagerProvider;
    assert wifiHelperProvider != null;
    this.wifiHelperProvider = wifiHelperProvider;
    assert deviceCatalogProvider != null;
    this.deviceCatalogProvider = deviceCatalogProvider;
    assert deviceNotifierProvider != null;
    this.deviceNotifierProvider = deviceNotifierProvider;
  }

  @Override
  public DevicePoller get() {
    return provideConnectionService();
  }

  public static Factory<DevicePoller> create(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<BroadlinkApi> wifiHelperProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<DeviceIdProvider> deviceNotifierProvider) {
    return new ConnectionServiceFactory(
        module,
        connectivityManagerProvider,
        wifiHelperProvider,
        deviceCatalogProvider,
        deviceNotifierProvider);
  }

  /**
   * Providers are resolved in the parameter order of provideConnectionService: connectivity,
   * BroadlinkApi, catalog, id provider. Keep both in step if either changes.
   */
  public DevicePoller provideConnectionService() {
    return Preconditions.checkNotNull(
        module.provideConnectionService(
            connectivityManagerProvider.get(),
            wifiHelperProvider.get(),
            deviceCatalogProvider.get(),
            deviceNotifierProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
