/*
 * Base framework Fragment holding injected services and a long-lived Context. Each is exposed
 * through a getter that throws while the field is null, and a view cache is emptied whenever the
 * fragment's view is destroyed.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;

public class InjectedFragment extends Fragment {

    public DeviceEventStore deviceEventCache;

    public ConnectivityManager connectivityManager;

    public BroadlinkApi broadlinkApi;

    public DeviceIdProvider deviceIdProvider;

    /**
     * Public so an injector can set it; getPermanentContext throws until it has been assigned.
     */
    public Context permanentContext;
    private HashMap viewCache;

    public void clearViewCache() {
        // The map may not exist yet, so a null map is skipped rather than cleared.
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    public final DeviceEventStore getDeviceEventCache() {
        DeviceEventStore deviceEventStore = deviceEventCache;
        if (deviceEventStore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceEventCache");
        }
        return deviceEventStore;
    }

    public final BroadlinkApi getBroadlinkApi() {
        BroadlinkApi broadlinkApi2 = broadlinkApi;
        if (broadlinkApi2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("broadlinkApi");
        }
        return broadlinkApi2;
    }

    public final DeviceIdProvider getDeviceIdProvider() {
        if (deviceIdProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceIdProvider");
        }
        return deviceIdProvider;
    }

    public final Context getPermanentContext() {
        Context context = permanentContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("permanentContext");
        }
        return context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super and drops cached entries, so a later view starts with an empty cache.
        clearViewCache();
    }
}
