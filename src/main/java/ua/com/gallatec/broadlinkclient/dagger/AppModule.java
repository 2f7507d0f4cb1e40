/*
 * Holds the construction recipes for the app's services: each provide method builds a fresh object
 * from the stored context and whatever collaborators the component passes in, and the factory
 * classes call these methods. None of them caches, so sharing one instance across the app depends
 * on the DoubleCheck wrapping in DaggerAppComponent.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;
import ua.com.gallatec.broadlinkclient.service.http.HttpBridge;

public class AppModule {
    /**
     * Set once from the constructor; App passes the Application itself, so every service built
     * here gets an application-lifetime context rather than an activity.
     */
    Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    Context provideContext() {
        return context;
    }

    BroadlinkApi provideBroadlinkApi(WifiManager wifiManager) {
        return new BroadlinkApi(wifiManager, context);
    }

    MqttService provideMqttService(ConnectivityManager connectivityManager, DeviceCatalog deviceCatalog,
                                        BroadlinkApi broadlinkApi) {
        return new MqttService(context, connectivityManager, deviceCatalog, broadlinkApi);
    }

    DevicePoller provideDevicePoller(ConnectivityManager connectivityManager, BroadlinkApi broadlinkApi,
                                              DeviceCatalog deviceCatalog, DeviceIdProvider deviceIdProvider) {
        return new DevicePoller(context, connectivityManager, broadlinkApi, deviceCatalog, deviceIdProvider);
    }

    /**
     * Parameters arrive as connectivity, Wi-Fi, API, catalog, but the HttpBridge constructor takes
     * the catalog before the API; the swap happens here, so reordering either side must keep this
     * call in step.
     */
    HttpBridge provideHttpBridge(ConnectivityManager connectivityManager, WifiManager wifiManager,
                                 BroadlinkApi broadlinkApi, DeviceCatalog deviceCatalog) {
        return new HttpBridge(context, connectivityManager, wifiManager, deviceCatalog, broadlinkApi);
    }

    WifiManager provideWifiManager() {
        // Goes through getApplicationContext before asking for the Wi-Fi service, while
        // provideConnectivityManager asks the stored context directly.
        return (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    ConnectivityManager provideConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    DeviceEventStore provideDeviceEventStore() {
        return new DeviceEventStore();
    }

    DeviceCatalog provideDeviceCatalog() {
        return new DeviceCatalog(context);
    }

    DeviceIdProvider provideDeviceIdProvider() {
        return new DeviceIdProvider(context);
    }
}
