package ua.com.gallatec.broadlinkclient.activity;

import android.content.Context;
import android.net.ConnectivityManager;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;

/**
 * Fills the five public fields of a DeviceFragment, one from each provider.
 */
public final class BaseInjectableMembersInjector implements a.a_2<DeviceFragment> {
    private final javax.a.a_2<DeviceEventStore> deviceEventCacheProvider;
    private final javax.a.a_2<ConnectivityManager> connectivityManagerProvider;
    private final javax.a.a_2<BroadlinkApi> broadlinkApiProvider;
    private final javax.a.a_2<DeviceIdProvider> deviceExplorerProvider;
    private final javax.a.a_2<Context> contextProvider;

    public BaseInjectableMembersInjector(javax.a.a_2<DeviceEventStore> deviceEventCacheProvider, javax.a.a_2<ConnectivityManager> connectivityManagerProvider, javax.a.a_2<BroadlinkApi> broadlinkApiProvider, javax.a.a_2<DeviceIdProvider> deviceExplorerProvider, javax.a.a_2<Context> contextProvider) {
        // These asserts only run when assertions are enabled. Otherwise a null provider is
        // accepted here and fails later, when a() calls it.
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
    public void a(DeviceFragment instance) {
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
     * Same as the constructor, typed as the injector interface.
     */
    public static a.a_2<DeviceFragment> create(javax.a.a_2<DeviceEventStore> deviceEventCacheProvider, javax.a.a_2<ConnectivityManager> connectivityManagerProvider, javax.a.a_2<BroadlinkApi> broadlinkApiProvider, javax.a.a_2<DeviceIdProvider> deviceExplorerProvider, javax.a.a_2<Context> contextProvider) {
        return new BaseInjectableMembersInjector(deviceEventCacheProvider, connectivityManagerProvider, broadlinkApiProvider, deviceExplorerProvider, contextProvider);
    }
}
