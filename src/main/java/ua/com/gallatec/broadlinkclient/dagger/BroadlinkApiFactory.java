/*
 * Adapts AppModule.provideBroadlinkApi to Dagger's Factory interface so the component can obtain a
 * BroadlinkApi on demand; in the component the Wi-Fi provider passed in is the memoized one, so
 * every build sees the same WifiManager.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;

/**
 * Produces BroadlinkApi by passing a WifiManager from its provider into
 * AppModule.provideBroadlinkApi.
 */
public final class BroadlinkApiFactory implements Factory<BroadlinkApi> {
  private final AppModule module;

  private final Provider<WifiManager> wifiManagerProvider;

  public BroadlinkApiFactory(AppModule module, Provider<WifiManager> wifiManagerProvider) {
    // These asserts only run when Java assertions are enabled; otherwise a null module or provider
    // surfaces later as a NullPointerException in get.
    assert module != null;
    this.module = module;
    assert wifiManagerProvider != null;
    this.wifiManagerProvider = wifiManagerProvider;
  }

  @Override
  public BroadlinkApi get() {
    return provideBroadlinkApi();
  }

  public static Factory<BroadlinkApi> create(AppModule module, Provider<WifiManager> wifiManagerProvider) {
    return new BroadlinkApiFactory(module, wifiManagerProvider);
  }

  public BroadlinkApi provideBroadlinkApi() {
    return Preconditions.checkNotNull(
        module.provideBroadlinkApi(wifiManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
