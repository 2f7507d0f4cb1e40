/*
 * Sets a settings fragment's connectivityManager and wifiManager fields from two providers held
 * since construction, so one injector built through create or the constructor can fill any number
 * of fragment instances.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class HttpBridgeFragmentMembersInjector
    implements MembersInjector<SettingsActivity.HttpBridgeFragment> {
  private final Provider<ConnectivityManager> connectivityManagerProvider;
  private final Provider<WifiManager> wifiManagerProvider;

  public HttpBridgeFragmentMembersInjector(
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<WifiManager> wifiManagerProvider) {
    // These asserts only check when the JVM runs with assertions enabled; otherwise a null
    // provider is stored and fails later at get().
    assert connectivityManagerProvider != null;
    this.connectivityManagerProvider = connectivityManagerProvider;
    assert wifiManagerProvider != null;
    this.wifiManagerProvider = wifiManagerProvider;
  }

  public static MembersInjector<SettingsActivity.HttpBridgeFragment> create(
      Provider<ConnectivityManager> connectivityManagerProvider,
      Provider<WifiManager> wifiManagerProvider) {
    return new HttpBridgeFragmentMembersInjector(
        connectivityManagerProvider, wifiManagerProvider);
  }

  @Override
  public void injectMembers(SettingsActivity.HttpBridgeFragment instance) {
    // A null fragment fails at once; otherwise each call asks both providers again, so the
    // fragment gets whatever get() returns at that moment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.connectivityManager = connectivityManagerProvider.get();
    instance.wifiManager = wifiManagerProvider.get();
  }
}
