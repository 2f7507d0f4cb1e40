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

/**
 * Base for injected activities. The public fields are assigned directly from outside, for example
 * by DevicesActivityMembersInjector or App.getAppComponent().inject(this) in StartActivity.
 */
public class InjectedActivity extends AppCompatActivity {

    /**
     * These fields must stay non-private so the members injectors can assign them.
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
        if (connectivityManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("connectivityManager");
        }
        return connectivityManager;
    }

    public final BroadlinkApi getBroadlinkApi() {
        if (broadlinkApi == null) {
            Intrinsics.throwUninitializedPropertyAccessException("broadlinkApi");
        }
        return broadlinkApi;
    }

    public final DeviceEventStore getDeviceEventCache() {
        if (deviceEventCache == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceEventCache");
        }
        return deviceEventCache;
    }

    public final DevicePoller getDevicePoller() {
        if (devicePoller == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devicePoller");
        }
        return devicePoller;
    }

    public final DeviceCatalog getDeviceCatalog() {
        if (deviceCatalog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceCatalog");
        }
        return deviceCatalog;
    }

    public final MqttService getMqttService() {
        if (mqttService == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mqttService");
        }
        return mqttService;
    }

    public final HttpBridge getHttpBridge() {
        if (httpBridge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("httpBridge");
        }
        return httpBridge;
    }

    /**
     * Only calls super. Subclasses inject before calling this, as StartActivity does.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
