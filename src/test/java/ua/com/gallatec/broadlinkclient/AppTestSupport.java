package ua.com.gallatec.broadlinkclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.DeviceStandIn;

import ua.com.gallatec.broadlinkclient.activity.StartActivity;
import ua.com.gallatec.broadlinkclient.dagger.App;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;

/**
 * Shared set-up of the app tests: one device stand-in on UDP port 80 of this machine for the whole
 * run, a fresh EventBus and database per test, and a way to wait for background work.
 */
public abstract class AppTestSupport {

    protected static DeviceStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = new DeviceStandIn(80).start();
        }
        joinWifi();
    }

    /** The host device is on Wi-Fi, with this machine's loopback address as its own. */
    static void joinWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void releaseApp() throws Exception {
        DatabaseHelperManager.releaseHelper();
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The services as the app's component hands them to its screens. */
    protected static StartActivity services() {
        StartActivity holder = new StartActivity();
        App.getAppComponent().inject(holder);
        return holder;
    }

    /** The stand-in device as the device table stores it. */
    protected static DeviceEntity entity(DeviceStandIn.Device device) {
        return entity(device, 80);
    }

    protected static DeviceEntity entity(DeviceStandIn.Device device, int port) {
        return new DeviceEntity("127.0.0.1", String.valueOf(port), device.mac, Integer.toHexString(device.type), device.name);
    }

    protected static DeviceEntity store(DeviceStandIn.Device device) {
        DeviceEntity entity = entity(device);
        DatabaseHelperManager.getHelper().getDeviceDao().addDevice(entity);
        return entity;
    }

    /** Runs the main looper (advancing its clock) until the condition holds or 20 s pass. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
