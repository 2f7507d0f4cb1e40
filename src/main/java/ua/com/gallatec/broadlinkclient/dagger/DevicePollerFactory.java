/*
 * Bridges AppModule.provideDevicePoller to Dagger's Factory interface: the component hands in the
 * module plus four providers, and each get passes their results to the module. The factory itself
 * caches nothing, so the single shared poller comes from the DoubleCheck wrapper
 * DaggerAppComponent puts around create's result. A null poller from the module becomes a
 * NullPointerException carrying the message below.
 */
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
 * Builds DevicePoller through AppModule.provideDevicePoller. All four dependencies are held
 * as providers and resolved on each get(), not at construction.
 */
public final class DevicePollerFactory implements Factory<DevicePoller> {
  private final AppModule module;

  private final Provider<ConnectivityManager> connectivityManagerProvider;

  private final Provider<BroadlinkApi> broadlinkApiProvider;

  private final Provider<DeviceCatalog> deviceCatalogProvider;

  private final Provider<DeviceIdProvider> deviceIdProviderProvider;

  public DevicePollerFactory(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<BroadlinkApi> broadlinkApiProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<DeviceIdProvider> deviceIdProviderProvider) {
    // Each assert guards one argument but only runs with Java assertions enabled; without them a
    // null provider is stored and fails later, at the first get.
    assert module != null;
    this.module = module;
    assert connectivityManagerProvider != null;
    this.connectivityManagerProvider = connectivityManagerProvider;
    assert broadlinkApiProvider != null;
    this.broadlinkApiProvider = broadlinkApiProvider;
    assert deviceCatalogProvider != null;
    this.deviceCatalogProvider = deviceCatalogProvider;
    assert deviceIdProviderProvider != null;
    this.deviceIdProviderProvider = deviceIdProviderProvider;
  }

  @Override
  public DevicePoller get() {
    return provideDevicePoller();
  }

  /**
   * Takes the same five arguments in the same order as the constructor; DaggerAppComponent calls
   * it with providers that are already memoized.
   */
  public static Factory<DevicePoller> create(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<BroadlinkApi> broadlinkApiProvider,
      Provider<DeviceCatalog> deviceCatalogProvider,
      Provider<DeviceIdProvider> deviceIdProviderProvider) {
    return new DevicePollerFactory(
        module,
        connectivityManagerProvider,
        broadlinkApiProvider,
        deviceCatalogProvider,
        deviceIdProviderProvider);
  }

  /**
   * Providers are resolved in the parameter order of provideDevicePoller: connectivity,
   * BroadlinkApi, catalog, id provider. Keep both in step if either changes.
   */
  public DevicePoller provideDevicePoller() {
    // Java evaluates these arguments left to right, so building the first poller also creates, in
    // that order, any of these four services not yet built.
    return Preconditions.checkNotNull(
        module.provideDevicePoller(
            connectivityManagerProvider.get(),
            broadlinkApiProvider.get(),
            deviceCatalogProvider.get(),
            deviceIdProviderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
