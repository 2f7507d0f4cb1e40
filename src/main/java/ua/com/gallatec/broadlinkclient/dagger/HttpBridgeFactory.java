/*
 * Bridges AppModule.provideHttpBridge to Dagger's Factory interface, holding the module and four
 * providers and resolving them on every get. DaggerAppComponent wraps create's result in
 * DoubleCheck, so in the app one HttpBridge is built, on first request, and shared. Null from the
 * module is turned into a NullPointerException.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.http.HttpBridge;

public final class HttpBridgeFactory implements Factory<HttpBridge> {
  private final AppModule module;

  private final Provider<ConnectivityManager> connectivityManagerProvider;

  private final Provider<WifiManager> wifiManagerProvider;

  private final Provider<BroadlinkApi> broadlinkApiProvider;

  private final Provider<DeviceCatalog> deviceCatalogProvider;

  /**
   * Argument order is connectivity, Wi-Fi, API, catalog, the same as provideHttpBridge's
   * parameters; the module, not this factory, swaps catalog and API for the HttpBridge
   * constructor.
   */
  public HttpBridgeFactory(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<WifiManager> wifiManagerProvider,
      Provider<BroadlinkApi> broadlinkApiProvider,
      Provider<DeviceCatalog> deviceCatalogProvider) {
    // Asserts run only when Java assertions are enabled, which they are not by default, so a null
    // argument is otherwise stored and fails at get.
    assert module != null;
    this.module = module;
    assert connectivityManagerProvider != null;
    this.connectivityManagerProvider = connectivityManagerProvider;
    assert wifiManagerProvider != null;
    this.wifiManagerProvider = wifiManagerProvider;
    assert broadlinkApiProvider != null;
    this.broadlinkApiProvider = broadlinkApiProvider;
    assert deviceCatalogProvider != null;
    this.deviceCatalogProvider = deviceCatalogProvider;
  }

  @Override
  public HttpBridge get() {
    return provideHttpBridge();
  }

  public static Factory<HttpBridge> create(
      AppModule module,
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<WifiManager> wifiManagerProvider,
      Provider<BroadlinkApi> broadlinkApiProvider,
      Provider<DeviceCatalog> deviceCatalogProvider) {
    return new HttpBridgeFactory(
        module,
        connectivityManagerProvider,
        wifiManagerProvider,
        broadlinkApiProvider,
        deviceCatalogProvider);
  }

  public HttpBridge provideHttpBridge() {
    // Resolving the four providers here, left to right, may build the Wi-Fi manager and
    // BroadlinkApi for the first time if nothing else has requested them yet.
    return Preconditions.checkNotNull(
        module.provideHttpBridge(
            connectivityManagerProvider.get(),
            wifiManagerProvider.get(),
            broadlinkApiProvider.get(),
            deviceCatalogProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
