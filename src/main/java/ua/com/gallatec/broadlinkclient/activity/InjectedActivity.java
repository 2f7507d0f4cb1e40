/*
 * Base AppCompat activity that carries seven service fields, set from outside by an injector, plus
 * getters that refuse to return them while unset. Nothing here performs injection, and onCreate
 * only calls super. A subclass must therefore inject itself before reading a getter, as
 * StartActivity does with App.getAppComponent().inject(this) ahead of super.onCreate.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.net.ConnectivityManager;
import android.os.Bundle;

import android.support.v7.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;
import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.service.DeviceCatalog;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.command.MqttService;
import ua.com.gallatec.broadlinkclient.service.http.HttpBridge;

public class InjectedActivity extends AppCompatActivity {

    /**
     * Public and non-final so the members injector can assign it directly. It stays null until
     * that happens.
     */
    public ConnectivityManager connectivityManager;

    public BroadlinkApi broadlinkApi;

    public DeviceEventStore deviceEventCache;

    public DevicePoller devicePoller;

    public DeviceCatalog deviceCatalog;

    public MqttService mqttService;

    public HttpBridge httpBridge;

    /**
     * If the field is still null, Intrinsics.throwUninitializedPropertyAccessException throws with
     * its name, so call these getters only after injection.
     */
    public final ConnectivityManager getConnectivityManager() {
        // Read into a local once, so the null check and the returned value see the same reference.
        ConnectivityManager cls = connectivityManager;
        if (cls == null) {
            Intrinsics.throwUninitializedPropertyAccessException("connectivityManager");
        }
        return cls;
    }

    public final BroadlinkApi getBroadlinkApi() {
        BroadlinkApi broadlinkApi2 = broadlinkApi;
        if (broadlinkApi2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("broadlinkApi");
        }
        return broadlinkApi2;
    }

    public final DeviceEventStore getDeviceEventCache() {
        DeviceEventStore deviceEventStore = deviceEventCache;
        if (deviceEventStore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceEventCache");
        }
        return deviceEventStore;
    }

    public final DevicePoller getDevicePoller() {
        DevicePoller devicePoller2 = devicePoller;
        if (devicePoller2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devicePoller");
        }
        return devicePoller2;
    }

    public final DeviceCatalog getDeviceCatalog() {
        DeviceCatalog deviceCatalog2 = deviceCatalog;
        if (deviceCatalog2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceCatalog");
        }
        return deviceCatalog2;
    }

    public final MqttService getMqttService() {
        MqttService mqttService2 = mqttService;
        if (mqttService2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mqttService");
        }
        return mqttService2;
    }

    public final HttpBridge getHttpBridge() {
        HttpBridge httpBridge2 = httpBridge;
        if (httpBridge2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("httpBridge");
        }
        return httpBridge2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
