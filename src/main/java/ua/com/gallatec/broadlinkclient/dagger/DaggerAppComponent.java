package ua.com.gallatec.broadlinkclient.dagger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.activity.BaseInjectableMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.DeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.activity.DevicesActivityMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.FourthInjectableMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.HttpBridgeFragmentMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.RmDeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.S1cAlarmFragment;
import ua.com.gallatec.broadlinkclient.activity.SecondInjectableMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.SettingsActivity;
import ua.com.gallatec.broadlinkclient.activity.Sp2DeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.StartActivity;
import ua.com.gallatec.broadlinkclient.activity.StartActivityMembersInjector;
import ua.com.gallatec.broadlinkclient.activity.ThirdInjectableMembersInjector;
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

/**
 * Holds one provider per service and one members injector per inject target. All of them are built
 * once, in initialize, from the AppModule set on the Builder.
 */
public final class DaggerAppComponent implements AppComponent {
  private Provider<ConnectivityManager> connectivityManagerProvider;

  private Provider<WifiManager> wifiManagerProvider;

  private Provider<BroadlinkApi> wifiHelperProvider;

  private Provider<DeviceEventStore> responseParserProvider;

  private Provider<DeviceCatalog> deviceCatalogProvider;

  private Provider<DeviceIdProvider> deviceNotifierProvider;

  private Provider<DevicePoller> connectionServiceProvider;

  private Provider<MqttService> discoveryServiceProvider;

  private Provider<HttpBridge> httpBridgeProvider;

  private MembersInjector<StartActivity> startActivityMembersInjector;

  private MembersInjector<WidgetConfigureActivity> widgetConfigureMembersInjector;

  private MembersInjector<DevicesActivity> devicesActivityMembersInjector;

  private MembersInjector<WidgetProvider> widgetProviderMembersInjector;

  private Provider<Context> contextProvider;

  private MembersInjector<Sp2DeviceFragment> mainMembersInjector;

  private MembersInjector<RmDeviceFragment> scanMembersInjector;

  private MembersInjector<DeviceFragment> connectionMembersInjector;

  private MembersInjector<S1cAlarmFragment> deviceMembersInjector;

  private MembersInjector<SettingsActivity.HttpBridgeFragment> httpBridgeFragmentMembersInjector;

  /**
   * Builder.build has already rejected a missing AppModule; this only checks the builder
   * reference.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters. Each factory's create captures the provider field's current value, so every
   * provider must be assigned above its first use. Moving a line below a user passes null, which
   * the factory asserts catch only with assertions enabled.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Every service factory goes through DoubleCheck.provider. Whether instances are shared
    // follows from that call, since the module builds a new one each time.
    this.connectivityManagerProvider =
        DoubleCheck.provider(ConnectivityManagerFactory.create(builder.appModule));

    this.wifiManagerProvider = DoubleCheck.provider(WifiManagerFactory.create(builder.appModule));

    // Depends on wifiManagerProvider, so it must stay below it.
    this.wifiHelperProvider =
        DoubleCheck.provider(WifiHelperFactory.create(builder.appModule, wifiManagerProvider));

    this.responseParserProvider = DoubleCheck.provider(ResponseParserFactory.create(builder.appModule));

    this.deviceCatalogProvider = DoubleCheck.provider(DeviceCatalogFactory.create(builder.appModule));

    this.deviceNotifierProvider = DoubleCheck.provider(DeviceNotifierFactory.create(builder.appModule));

    // Needs connectivity, BroadlinkApi, catalog and id providers, all assigned above.
    this.connectionServiceProvider =
        DoubleCheck.provider(
            ConnectionServiceFactory.create(
                builder.appModule,
                connectivityManagerProvider,
                wifiHelperProvider,
                deviceCatalogProvider,
                deviceNotifierProvider));

    this.discoveryServiceProvider =
        DoubleCheck.provider(
            DiscoveryServiceFactory.create(
                builder.appModule,
                connectivityManagerProvider,
                deviceCatalogProvider,
                wifiHelperProvider));

    this.httpBridgeProvider =
        DoubleCheck.provider(
            HttpBridgeFactory.create(
                builder.appModule,
                connectivityManagerProvider,
                wifiManagerProvider,
                wifiHelperProvider,
                deviceCatalogProvider));

    // The three activity injectors take the same seven providers in the same order, which must
    // match each injector's create signature.
    this.startActivityMembersInjector =
        StartActivityMembersInjector.create(
            connectivityManagerProvider,
            wifiHelperProvider,
            responseParserProvider,
            connectionServiceProvider,
            deviceCatalogProvider,
            discoveryServiceProvider,
            httpBridgeProvider);

    this.widgetConfigureMembersInjector =
        WidgetConfigureActivityMembersInjector.create(
            connectivityManagerProvider,
            wifiHelperProvider,
            responseParserProvider,
            connectionServiceProvider,
            deviceCatalogProvider,
            discoveryServiceProvider,
            httpBridgeProvider);

    this.devicesActivityMembersInjector =
        DevicesActivityMembersInjector.create(
            connectivityManagerProvider,
            wifiHelperProvider,
            responseParserProvider,
            connectionServiceProvider,
            deviceCatalogProvider,
            discoveryServiceProvider,
            httpBridgeProvider);

    // WidgetProvider receives only the BroadlinkApi provider.
    this.widgetProviderMembersInjector = WidgetProviderMembersInjector.create(wifiHelperProvider);

    // Must be assigned before the four fragment injectors below, which capture it; the activity
    // injectors above do not use it.
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(builder.appModule));

    // Field names differ from their types. mainMembersInjector serves Sp2DeviceFragment,
    // scanMembersInjector serves RmDeviceFragment, connectionMembersInjector serves DeviceFragment
    // and deviceMembersInjector serves S1cAlarmFragment.
    this.mainMembersInjector =
        FourthInjectableMembersInjector.create(
            responseParserProvider,
            connectivityManagerProvider,
            wifiHelperProvider,
            deviceNotifierProvider,
            contextProvider);

    this.scanMembersInjector =
        SecondInjectableMembersInjector.create(
            responseParserProvider,
            connectivityManagerProvider,
            wifiHelperProvider,
            deviceNotifierProvider,
            contextProvider);

    this.connectionMembersInjector =
        BaseInjectableMembersInjector.create(
            responseParserProvider,
            connectivityManagerProvider,
            wifiHelperProvider,
            deviceNotifierProvider,
            contextProvider);

    this.deviceMembersInjector =
        ThirdInjectableMembersInjector.create(
            responseParserProvider,
            connectivityManagerProvider,
            wifiHelperProvider,
            deviceNotifierProvider,
            contextProvider);

    // The settings fragment gets only the connectivity and WifiManager providers.
    this.httpBridgeFragmentMembersInjector =
        HttpBridgeFragmentMembersInjector.create(connectivityManagerProvider, wifiManagerProvider);
  }

  /**
   * Each overload delegates to the injector built in initialize, so the overloads are usable as
   * soon as the constructor returns.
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
    connectionMembersInjector.injectMembers(connectionFragment);
  }

  @Override
  public void inject(RmDeviceFragment scanFragment) {
    scanMembersInjector.injectMembers(scanFragment);
  }

  @Override
  public void inject(S1cAlarmFragment deviceFragment) {
    deviceMembersInjector.injectMembers(deviceFragment);
  }

  @Override
  public void inject(Sp2DeviceFragment mainFragment) {
    mainMembersInjector.injectMembers(mainFragment);
  }

  /**
   * Takes exactly one AppModule; calling setAppModule again replaces the earlier one.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      // Fails fast when setAppModule was never called, instead of letting every factory capture a
      // null module.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder setAppModule(AppModule appModule) {
      // A null module is rejected here with NullPointerException, before build.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
