package ua.com.gallatec.broadlinkclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.DeviceStandIn;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.activity.SettingsActivity;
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

    /** The host device is on Wi-Fi, with this machine's loopback address as its own, and has a battery. */
    static void joinWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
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

    /** Starts the app as its launcher does and returns the device list it opens. */
    protected static DevicesActivity openDeviceList() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Robolectric.buildActivity(DevicesActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** Taps the card of a device on the list, which opens its screen. */
    protected static void openDevice(DevicesActivity list, String mac) {
        RecyclerView devices = list.findViewById(R.id.devicesAdapter);
        layout(devices);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View card = devices.getChildAt(i);
            if (mac.equals(((TextView) card.findViewById(R.id.device_mac)).getText().toString())) {
                card.findViewById(R.id.cv).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No card for " + mac);
    }

    /** Opens the popup menu of the n-th card of a list and returns it. */
    protected static PopupMenu menu(RecyclerView cards, int n) throws Exception {
        layout(cards);
        cards.getChildAt(n).findViewById(R.id.menu_img).performClick();
        Field popup = cards.getAdapter().getClass().getDeclaredField("popupMenu");
        popup.setAccessible(true);
        return (PopupMenu) popup.get(cards.getAdapter());
    }

    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Every text the activity's window shows, laid out first. */
    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Every text shown under a window's root view, laid out first. */
    protected static List<String> texts(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        layout(root);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The n-th text field of a dialog's own view. */
    protected static EditText field(AlertDialog dialog, int n) {
        List<EditText> fields = new ArrayList<>();
        collectFields(dialog.getWindow().getDecorView(), fields);
        return fields.get(n);
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** The last code the stand-in remote was sent, as hex. */
    protected static String lastCode() {
        return HexNetUtils.toHex(standIn.remote.receivedCodes.get(standIn.remote.receivedCodes.size() - 1));
    }

    protected static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen the way a tap on its header in the settings list does. */
    protected static PreferenceFragment openScreen(int header) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceActivity.Header tapped = (PreferenceActivity.Header) settings.getListAdapter().getItem(header);
        settings.onHeaderClick(tapped, header);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Offers a new value as the preference's own dialog or switch does: stored if accepted. */
    protected static void change(Preference preference, Object value) {
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText((String) value);
            } else if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            }
        }
    }

    /** Runs the main looper (advancing its clock) until the condition holds or 60 s pass. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
