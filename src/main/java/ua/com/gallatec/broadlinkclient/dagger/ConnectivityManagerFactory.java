/*
 * Wraps AppModule.provideConnectivityManager as a Factory; each get asks the module again, and a
 * null system service makes checkNotNull throw with the message below instead of returning null.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConnectivityManagerFactory implements Factory<ConnectivityManager> {
  private final AppModule module;

  public ConnectivityManagerFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ConnectivityManager get() {
    return provideConnectivityManager();
  }

  /**
   * Static entry used by DaggerAppComponent, which wraps the result in DoubleCheck so the system
   * service is fetched once.
   */
  public static Factory<ConnectivityManager> create(AppModule module) {
    return new ConnectivityManagerFactory(module);
  }

  public ConnectivityManager provideConnectivityManager() {
    return Preconditions.checkNotNull(
        module.provideConnectivityManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
