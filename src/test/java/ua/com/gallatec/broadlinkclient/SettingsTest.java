/*
 * Checks the four settings screens, which openScreen reaches by index: 0 holds the hub id, 1 the
 * timeouts, 2 MQTT and 3 the HTTP bridge. The tests cover the defaults written on first start,
 * validation through the invalid-input dialog, summaries that show the stored values, and the
 * switches that start and stop the poller and the bridge. invalidInputShown inspects the latest
 * dialog and dismisses it, so each check sees only a dialog shown after the previous one.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ua.com.gallatec.broadlinkclient.activity.SettingsActivity;
import ua.com.gallatec.broadlinkclient.activity.StartActivity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The four settings screens, their checks, and the services they switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * Returns false when no dialog exists or the latest one is no longer showing. An already
     * dismissed dialog therefore counts as no error.
     */
    private static boolean invalidInputShown() {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return false;
        }
        // The texts are collected before the dialog is dismissed, while its views can still be
        // read.
        List<String> texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        return texts.contains(string(R.string.dialog_invalid_input));
    }

    /**
     * Counts the live threads named DevicePollerThread, so the test can tell whether a restart
     * leaves an old polling loop running.
     */
    private static long pollingThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DevicePollerThread")).count();
    }

    @Test
    public void firstStartStoresTheDefaultsAndALaterStartKeepsChanges() {
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("5000", preferences().getString(PreferenceKeys.getPollingIntervalKey(), null));
        assertEquals("10000", preferences().getString(PreferenceKeys.getLearningTimeoutKey(), null));
        assertTrue(preferences().getBoolean(PreferenceKeys.getWidgetToastKey(), false));
        assertFalse(preferences().getBoolean(PreferenceKeys.getMqttEnableKey(), true));

        change(openScreen(1).findPreference(PreferenceKeys.getDeviceTimeoutKey()), "3000");
        change(openScreen(0).findPreference(PreferenceKeys.getHubIdKey()), "hub-7");
        // A second start must keep the values changed since the first and not write the defaults
        // again.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("3000", preferences().getString(PreferenceKeys.getDeviceTimeoutKey(), null));
        assertEquals("hub-7", preferences().getString(PreferenceKeys.getHubIdKey(), null));
    }

    @Test
    public void eachScreenOpensFromTheListAndShowsItsValues() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("unknownImei", openScreen(0).findPreference(PreferenceKeys.getHubIdKey()).getSummary());
        PreferenceFragment timeouts = openScreen(1);
        assertEquals("5000", timeouts.findPreference(PreferenceKeys.getPollingIntervalKey()).getSummary());
        assertEquals("2000", timeouts.findPreference(PreferenceKeys.getDeviceTimeoutKey()).getSummary());
        assertEquals("AT_MOST_ONCE", openScreen(2).findPreference(PreferenceKeys.getMqttQosKey()).getSummary());
        PreferenceFragment bridge = openScreen(3);
        assertEquals("9192", bridge.findPreference(PreferenceKeys.getHttpBridgePortKey()).getSummary());
        assertEquals("http://127.0.0.1:9192", bridge.findPreference(PreferenceKeys.getHttpBridgeIpAddressKey()).getSummary());
    }

    @Test
    public void validChangesAreStoredAndShownInvalidOnesAreRefused() {
        Robolectric.buildActivity(StartActivity.class).setup();
        Preference deviceTimeout = openScreen(1).findPreference(PreferenceKeys.getDeviceTimeoutKey());
        // 300 and 1234567 are refused and 3000 is accepted, so the device timeout has both a lower
        // and an upper limit.
        change(deviceTimeout, "300");
        assertTrue(invalidInputShown());
        change(deviceTimeout, "1234567");
        assertTrue(invalidInputShown());
        change(deviceTimeout, "3000");
        assertFalse(invalidInputShown());
        assertEquals("3000", preferences().getString(PreferenceKeys.getDeviceTimeoutKey(), null));
        assertEquals("3000", deviceTimeout.getSummary());
        change(openScreen(1).findPreference(PreferenceKeys.getDiscoveringTimeoutKey()), "50");
        assertTrue(invalidInputShown());
        Preference bridgePort = openScreen(3).findPreference(PreferenceKeys.getHttpBridgePortKey());
        // 123456 is above 65535, the largest TCP port, and is refused.
        change(bridgePort, "123456");
        assertTrue(invalidInputShown());
        change(bridgePort, "8080");
        assertFalse(invalidInputShown());
        assertEquals("8080", preferences().getString(PreferenceKeys.getHttpBridgePortKey(), null));

        // An empty hub id is refused, and the stored default is kept.
        change(openScreen(0).findPreference(PreferenceKeys.getHubIdKey()), "");
        assertTrue(invalidInputShown());
        assertEquals("unknownImei", preferences().getString(PreferenceKeys.getHubIdKey(), null));
        preferences().edit().putString(PreferenceKeys.getMqttPasswordKey(), "s3cret").commit();
        PreferenceFragment mqtt = openScreen(2);
        Preference password = mqtt.findPreference(PreferenceKeys.getMqttPasswordKey());
        // The password's summary must not show the stored password, either before or after a
        // change.
        assertFalse(String.valueOf(password.getSummary()).contains("s3cret"));
        change(password, "n3w-s3cret");
        assertEquals("n3w-s3cret", preferences().getString(PreferenceKeys.getMqttPasswordKey(), null));
        assertFalse(String.valueOf(password.getSummary()).contains("s3cret"));
        change(mqtt.findPreference(PreferenceKeys.getMqttServerUrlKey()), "");
        assertTrue(invalidInputShown());
        change(mqtt.findPreference(PreferenceKeys.getMqttQosKey()), "EXACTLY_ONCE");
        // The summary shows the readable label while the preference stores the constant name.
        assertEquals("Exactly once", mqtt.findPreference(PreferenceKeys.getMqttQosKey()).getSummary());
        assertEquals("EXACTLY_ONCE", preferences().getString(PreferenceKeys.getMqttQosKey(), null));
    }

    @Test
    public void switchesStartAndStopThePollerAndTheBridgeAtOnce() throws Exception {
        StartActivity app = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(app.getDevicePoller().isRunning());
        // The thread count is recorded as a baseline. After switching polling off and on, the
        // count must fall back to at most this value, proving the old loop ended.
        long pollingLoops = pollingThreads();
        PreferenceFragment general = openScreen(0);
        change(general.findPreference(PreferenceKeys.getEnableAutoPollingKey()), false);
        waitFor(() -> !app.getDevicePoller().isRunning());
        change(general.findPreference(PreferenceKeys.getEnableAutoPollingKey()), true);
        waitFor(() -> app.getDevicePoller().isRunning());
        waitFor(() -> pollingThreads() <= pollingLoops);
        change(openScreen(1).findPreference(PreferenceKeys.getPollingIntervalKey()), "7000");
        // The new interval must reach the poller that is already running.
        waitFor(() -> app.getDevicePoller().getPollIntervalMs() == 7000);

        // A free port is chosen so that the bridge can bind when it is enabled.
        int port = freePort();
        PreferenceFragment bridge = openScreen(3);
        change(bridge.findPreference(PreferenceKeys.getHttpBridgePortKey()), String.valueOf(port));
        change(bridge.findPreference(PreferenceKeys.getHttpBridgeEnableKey()), true);
        // Enabling the bridge must both start the server and set the event cache's flag.
        waitFor(() -> app.getHttpBridge().isStarted() && app.getDeviceEventCache().isHttpBridgeEnabled());
        assertEquals("http://127.0.0.1:" + port, openScreen(3).findPreference(PreferenceKeys.getHttpBridgeIpAddressKey()).getSummary());
        change(bridge.findPreference(PreferenceKeys.getHttpBridgeEnableKey()), false);
        waitFor(() -> !app.getHttpBridge().isStarted() && !app.getDeviceEventCache().isHttpBridgeEnabled());
    }
}
