/*
 * Sets the five injected fields of an S1cAlarmFragment from five stored providers. Construction,
 * directly or through create, only keeps the providers; each injectMembers call then asks all five
 * for a value, in field order, for that one fragment. One injector can therefore serve many
 * fragments, with sharing decided by the providers.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.MembersInjector;
import javax.inject.Provider;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;

/**
 * Fills the five public fields of an S1cAlarmFragment, one from each provider, in the same way as
 * the other fragment injectors.
 */
public final class S1cAlarmFragmentMembersInjector implements MembersInjector<S1cAlarmFragment> {
    /**
     * Provider and field pair up by name: this one supplies a DeviceEventStore for
     * deviceEventCache, and contextProvider supplies the Context for permanentContext.
     */
    private final Provider<DeviceEventStore> deviceEventCacheProvider;
    private final Provider<ConnectivityManager> connectivityManagerProvider;
    private final Provider<BroadlinkApi> broadlinkApiProvider;
    private final Provider<DeviceIdProvider> deviceIdProviderProvider;
    private final Provider<Context> contextProvider;

    /**
     * Only stores the providers; none of them is called until injectMembers.
     */
    public S1cAlarmFragmentMembersInjector(Provider<DeviceEventStore> deviceEventCacheProvider, Provider<ConnectivityManager> connectivityManagerProvider, Provider<BroadlinkApi> broadlinkApiProvider, Provider<DeviceIdProvider> deviceIdProviderProvider, Provider<Context> contextProvider) {
        // The asserts only run when assertions are enabled. Otherwise a null provider is stored
        // and fails later, when injectMembers calls it.
        assert deviceEventCacheProvider != null;
        this.deviceEventCacheProvider = deviceEventCacheProvider;
        assert connectivityManagerProvider != null;
        this.connectivityManagerProvider = connectivityManagerProvider;
        assert broadlinkApiProvider != null;
        this.broadlinkApiProvider = broadlinkApiProvider;
        assert deviceIdProviderProvider != null;
        this.deviceIdProviderProvider = deviceIdProviderProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public void injectMembers(S1cAlarmFragment instance) {
        // A null fragment is refused here, so no provider is called for it.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Set in this order; if a provider throws, the earlier fields are already assigned and
            // the later ones keep their previous values.
            instance.deviceEventCache = this.deviceEventCacheProvider.get();
            instance.connectivityManager = this.connectivityManagerProvider.get();
            instance.broadlinkApi = this.broadlinkApiProvider.get();
            instance.deviceIdProvider = this.deviceIdProviderProvider.get();
            instance.permanentContext = this.contextProvider.get();
        }
    }

    /**
     * Same as the constructor, typed as the injector interface. Arguments follow the constructor's
     * parameter order.
     */
    public static MembersInjector<S1cAlarmFragment> create(Provider<DeviceEventStore> deviceEventCacheProvider, Provider<ConnectivityManager> connectivityManagerProvider, Provider<BroadlinkApi> broadlinkApiProvider, Provider<DeviceIdProvider> deviceIdProviderProvider, Provider<Context> contextProvider) {
        return new S1cAlarmFragmentMembersInjector(deviceEventCacheProvider, connectivityManagerProvider, broadlinkApiProvider, deviceIdProviderProvider, contextProvider);
    }
}
