/*
 * Wraps AppModule.provideWifiManager as a Factory; each get re-queries the system service through
 * the application context, and a null result throws with the message below. DaggerAppComponent
 * memoizes it, so the lookup happens once.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WifiManagerFactory implements Factory<WifiManager> {
  private final AppModule module;

  public WifiManagerFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public WifiManager get() {
    return provideWifiManager();
  }

  public static Factory<WifiManager> create(AppModule module) {
    return new WifiManagerFactory(module);
  }

  public WifiManager provideWifiManager() {
    return Preconditions.checkNotNull(
        module.provideWifiManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
