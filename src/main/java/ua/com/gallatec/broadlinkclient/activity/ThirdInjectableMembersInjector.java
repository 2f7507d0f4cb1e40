package ua.com.gallatec.broadlinkclient.activity;

import android.content.Context;
import android.net.ConnectivityManager;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;

/**
 * Fills the five public fields of an S1cAlarmFragment, one from each provider, in the same way as
 * the other fragment injectors.
 */
public final class ThirdInjectableMembersInjector implements a.a_2<S1cAlarmFragment> {
    private final javax.a.a_2<DeviceEventStore> deviceEventCacheProvider;
    private final javax.a.a_2<ConnectivityManager> connectivityManagerProvider;
    private final javax.a.a_2<BroadlinkApi> broadlinkApiProvider;
    private final javax.a.a_2<DeviceIdProvider> deviceExplorerProvider;
    private final javax.a.a_2<Context> contextProvider;

    public ThirdInjectableMembersInjector(javax.a.a_2<DeviceEventStore> deviceEventCacheProvider, javax.a.a_2<ConnectivityManager> connectivityManagerProvider, javax.a.a_2<BroadlinkApi> broadlinkApiProvider, javax.a.a_2<DeviceIdProvider> deviceExplorerProvider, javax.a.a_2<Context> contextProvider) {
        // The asserts only run when assertions are enabled. Otherwise a null provider is stored
        // and fails later, when a() calls it.
        assert deviceEventCacheProvider != null;
        this.deviceEventCacheProvider = deviceEventCacheProvider;
        assert connectivityManagerProvider != null;
        this.connectivityManagerProvider = connectivityManagerProvider;
        assert broadlinkApiProvider != null;
        this.broadlinkApiProvider = broadlinkApiProvider;
        assert deviceExplorerProvider != null;
        this.deviceExplorerProvider = deviceExplorerProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public void a(S1cAlarmFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.deviceEventCache = this.deviceEventCacheProvider.a();
            instance.connectivityManager = this.connectivityManagerProvider.a();
            instance.broadlinkApi = this.broadlinkApiProvider.a();
            instance.deviceExplorer = this.deviceExplorerProvider.a();
            instance.permanentContext = this.contextProvider.a();
        }
    }

    /**
     * Same as the constructor, typed as the injector interface. Arguments follow the constructor's
     * parameter order.
     */
    public static a.a_2<S1cAlarmFragment> create(javax.a.a_2<DeviceEventStore> deviceEventCacheProvider, javax.a.a_2<ConnectivityManager> connectivityManagerProvider, javax.a.a_2<BroadlinkApi> broadlinkApiProvider, javax.a.a_2<DeviceIdProvider> deviceExplorerProvider, javax.a.a_2<Context> contextProvider) {
        return new ThirdInjectableMembersInjector(deviceEventCacheProvider, connectivityManagerProvider, broadlinkApiProvider, deviceExplorerProvider, contextProvider);
    }
}
