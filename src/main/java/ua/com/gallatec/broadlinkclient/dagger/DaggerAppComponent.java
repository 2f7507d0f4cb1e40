/*
 * Implements AppComponent by wiring every AppModule recipe into a graph of providers once, at
 * construction, and then routing each inject call to the matching members injector. initialize
 * builds the service providers first, dependencies before dependents, then the per-target
 * injectors that read from them. All injectors share the same provider objects, so every activity,
 * fragment and widget receives the same service instances. The only way in is
 * builder().setAppModule(...).build(), which App does in attachBaseContext.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.activity.DeviceFragmentMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.DeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.activity.DevicesActivityMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.Sp2DeviceFragmentMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.HttpBridgeFragmentMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.RmDeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.S1cAlarmFragment;
import ua.com.gallatec.broadlinkclient.activity.RmDeviceFragmentMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.SettingsActivity;
import ua.com.gallatec.broadlinkclient.activity.Sp2DeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.StartActivity;
import ua.com.gallatec.broadlinkclient.activity.StartActivityMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.S1cAlarmFragmentMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.widget.WidgetConfigureActivity;
import ua.com.gallatec.broadlinkclient.activity.widget.WidgetConfigureActivityMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.widget.WidgetProvider;
import ua.com.gallatec.broadlinkclient.activity.widget.WidgetProviderMembersInjector;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;
import ua.com.gallatec.broadlinkclient.service.http.HttpBridge;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Provider fields are written only in initialize and read by the injectors; each holds a
   * DoubleCheck wrapper after construction.
   */
  private Provider<ConnectivityManager> connectivityManagerProvider;

  private Provider<WifiManager> wifiManagerProvider;

  private Provider<BroadlinkApi> broadlinkApiProvider;

  private Provider<DeviceEventStore> deviceEventStoreProvider;

  private Provider<DeviceCatalog> deviceCatalogProvider;

  private Provider<DeviceIdProvider> deviceIdProviderProvider;

  private Provider<DevicePoller> devicePollerProvider;

  private Provider<MqttService> mqttServiceProvider;

  private Provider<HttpBridge> httpBridgeProvider;

  /**
   * Members injectors are not memoized; each holds the shared providers it was created with.
   */
  private MembersInjector<StartActivity> startActivityMembersInjector;

  private MembersInjector<WidgetConfigureActivity> widgetConfigureMembersInjector;

  private MembersInjector<DevicesActivity> devicesActivityMembersInjector;

  private MembersInjector<WidgetProvider> widgetProviderMembersInjector;

  private Provider<Context> contextProvider;

  private MembersInjector<Sp2DeviceFragment> sp2DeviceFragmentMembersInjector;

  private MembersInjector<RmDeviceFragment> rmDeviceFragmentMembersInjector;

  private MembersInjector<DeviceFragment> deviceFragmentMembersInjector;

  private MembersInjector<S1cAlarmFragment> s1cAlarmFragmentMembersInjector;

  private MembersInjector<SettingsActivity.HttpBridgeFragment> httpBridgeFragmentMembersInjector;

  /**
   * Private, so instances come only from Builder.build, which has already rejected a missing
   * module.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order matters: each create call receives the current value of the provider fields,
   * so a provider must be assigned before any factory or injector that takes it. Moving
   * broadlinkApiProvider above wifiManagerProvider, for example, would hand BroadlinkApiFactory a
   * null provider.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Every service factory goes through DoubleCheck.provider. Whether instances are shared
    // follows from that call, since the module builds a new one each time.
    this.connectivityManagerProvider =
        DoubleCheck.provider(ConnectivityManagerFactory.create(builder.appModule));

    this.wifiManagerProvider = DoubleCheck.provider(WifiManagerFactory.create(builder.appModule));

    // BroadlinkApi depends on the memoized Wi-Fi provider, so building the first BroadlinkApi also
    // triggers the WifiManager lookup if none has happened yet.
    this.broadlinkApiProvider =
        DoubleCheck.provider(BroadlinkApiFactory.create(builder.appModule, wifiManagerProvider));

    // DeviceEventStore takes no dependencies; because its provider is memoized, the three activity
    // injectors and four device-fragment injectors all receive the same store object.
    this.deviceEventStoreProvider = DoubleCheck.provider(DeviceEventStoreFactory.create(builder.appModule));

    this.deviceCatalogProvider = DoubleCheck.provider(DeviceCatalogFactory.create(builder.appModule));

    this.deviceIdProviderProvider = DoubleCheck.provider(DeviceIdProviderFactory.create(builder.appModule));

    // DevicePoller, MqttService and HttpBridge are built from the already-memoized lower
    // providers, so all three share one BroadlinkApi, ConnectivityManager and DeviceCatalog.
    this.devicePollerProvider =
        DoubleCheck.provider(
            DevicePollerFactory.create(
                builder.appModule,
                connectivityManagerProvider,
                broadlinkApiProvider,
                deviceCatalogProvider,
                deviceIdProviderProvider));

    this.mqttServiceProvider =
        DoubleCheck.provider(
            MqttServiceFactory.create(
                builder.appModule,
                connectivityManagerProvider,
                deviceCatalogProvider,
                broadlinkApiProvider));

    // Providers are passed positionally in create's order of connectivity, Wi-Fi, API, catalog;
    // each has a distinct generic type, so a swapped pair fails to compile rather than miswiring.
    this.httpBridgeProvider =
        DoubleCheck.provider(
            HttpBridgeFactory.create(
                builder.appModule,
                connectivityManagerProvider,
                wifiManagerProvider,
                broadlinkApiProvider,
                deviceCatalogProvider));

    // StartActivity, WidgetConfigureActivity and DevicesActivity receive the same seven providers
    // in the same order, so all three see identical service instances.
    this.startActivityMembersInjector =
        StartActivityMembersInjector.create(
            connectivityManagerProvider,
            broadlinkApiProvider,
            deviceEventStoreProvider,
            devicePollerProvider,
            deviceCatalogProvider,
            mqttServiceProvider,
            httpBridgeProvider);

    this.widgetConfigureMembersInjector =
        WidgetConfigureActivityMembersInjector.create(
            connectivityManagerProvider,
            broadlinkApiProvider,
            deviceEventStoreProvider,
            devicePollerProvider,
            deviceCatalogProvider,
            mqttServiceProvider,
            httpBridgeProvider);

    this.devicesActivityMembersInjector =
        DevicesActivityMembersInjector.create(
            connectivityManagerProvider,
            broadlinkApiProvider,
            deviceEventStoreProvider,
            devicePollerProvider,
            deviceCatalogProvider,
            mqttServiceProvider,
            httpBridgeProvider);

    // The widget receiver needs only BroadlinkApi, so it gets just that provider.
    this.widgetProviderMembersInjector = WidgetProviderMembersInjector.create(broadlinkApiProvider);

    // Only the four device-fragment injectors below take a context, so this provider must stay
    // assigned above them.
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(builder.appModule));

    // The four device fragments share one injector shape: event store, connectivity, API, id
    // provider and context, in that order.
    this.sp2DeviceFragmentMembersInjector =
        Sp2DeviceFragmentMembersInjector.create(
            deviceEventStoreProvider,
            connectivityManagerProvider,
            broadlinkApiProvider,
            deviceIdProviderProvider,
            contextProvider);

    this.rmDeviceFragmentMembersInjector =
        RmDeviceFragmentMembersInjector.create(
            deviceEventStoreProvider,
            connectivityManagerProvider,
            broadlinkApiProvider,
            deviceIdProviderProvider,
            contextProvider);

    this.deviceFragmentMembersInjector =
        DeviceFragmentMembersInjector.create(
            deviceEventStoreProvider,
            connectivityManagerProvider,
            broadlinkApiProvider,
            deviceIdProviderProvider,
            contextProvider);

    this.s1cAlarmFragmentMembersInjector =
        S1cAlarmFragmentMembersInjector.create(
            deviceEventStoreProvider,
            connectivityManagerProvider,
            broadlinkApiProvider,
            deviceIdProviderProvider,
            contextProvider);

    // The settings bridge fragment gets only the connectivity and Wi-Fi managers, not the
    // HttpBridge itself.
    this.httpBridgeFragmentMembersInjector =
        HttpBridgeFragmentMembersInjector.create(connectivityManagerProvider, wifiManagerProvider);
  }

  /**
   * Each inject only forwards to its injector, and the target's fields are filled before inject
   * returns, so they are usable right after the call.
   */
  @Override
  public void inject(StartActivity startActivity) {
    startActivityMembersInjector.injectMembers(startActivity);
  }

  @Override
  public void inject(WidgetConfigureActivity startActivity) {
    widgetConfigureMembersInjector.injectMembers(startActivity);
  }

  @Override
  public void inject(DevicesActivity startActivity) {
    devicesActivityMembersInjector.injectMembers(startActivity);
  }

  @Override
  public void inject(SettingsActivity.HttpBridgeFragment httpBridgeFragment) {
    httpBridgeFragmentMembersInjector.injectMembers(httpBridgeFragment);
  }

  @Override
  public void inject(WidgetProvider widgetProvider) {
    widgetProviderMembersInjector.injectMembers(widgetProvider);
  }

  @Override
  public void inject(DeviceFragment connectionFragment) {
    deviceFragmentMembersInjector.injectMembers(connectionFragment);
  }

  @Override
  public void inject(RmDeviceFragment scanFragment) {
    rmDeviceFragmentMembersInjector.injectMembers(scanFragment);
  }

  @Override
  public void inject(S1cAlarmFragment deviceFragment) {
    s1cAlarmFragmentMembersInjector.injectMembers(deviceFragment);
  }

  @Override
  public void inject(Sp2DeviceFragment mainFragment) {
    sp2DeviceFragmentMembersInjector.injectMembers(mainFragment);
  }

  /**
   * Collects the single required module; build fails fast with IllegalStateException if
   * setAppModule was never called.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    /**
     * Rejects null immediately via checkNotNull, so a null module throws NullPointerException here
     * rather than at build.
     */
    public Builder setAppModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
