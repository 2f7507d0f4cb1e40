/*
 * Runs the app's MQTT client against a real broker process, which is started on a free local port
 * before each test. An observer client subscribes to every topic, and each message it gets is put
 * into the received map under its topic. The tests set preferences and work the screens, then
 * check the received payloads, their QoS and retain flags, and the state of the standIn devices.
 * After each test the observer is dropped and the broker process is ended.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** MQTT against a real broker (Debian's mosquitto) on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest extends AppTestSupport {

    private Process broker;
    private String url;
    private MqttClient observer;
    /**
     * A concurrent map is used because the subscription callback runs on the MQTT client's thread
     * while the test thread reads the map. Only the latest message per topic is kept, so a
     * repeated publish replaces the earlier one.
     */
    private final Map<String, MqttMessage> received = new ConcurrentHashMap<>();

    @Before
    public void startBroker() throws Exception {
        int port = freePort();
        // The absolute path is used when that file exists, otherwise the name is resolved through
        // PATH. start() returns before the broker is listening, which is why connect retries.
        broker = new ProcessBuilder(new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        url = "tcp://127.0.0.1:" + port;
        // The observer is connected before any test code runs, so it sees everything the app
        // publishes during the test.
        observer = connect(url);
    }

    private MqttClient connect(String url) throws Exception {
        // The deadline is ten seconds from the first attempt; a broker that is ready after 300 ms
        // costs about three failed attempts with 100 ms pauses.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each attempt builds a fresh client with a new id and in-memory persistence, so a
            // failed attempt leaves nothing behind for the next one.
            MqttClient client = new MqttClient(url, MqttClient.generateClientId(), new MemoryPersistence());
            try {
                client.connect();
                // The "#" filter matches every topic. Subscribing at QoS 2 means a message is
                // delivered at the QoS it was published with, so the QoS check later in this class
                // sees the app's own setting.
                client.subscribe("#", 2, (topic, message) -> received.put(topic, message));
                return client;
            } catch (Exception e) {
                // Failures before the deadline are swallowed and retried; only the failure that
                // comes after the deadline is rethrown.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopBroker() throws Exception {
        // The wait for the disconnect is bounded by one second, so a broker that no longer answers
        // cannot stall teardown.
        observer.disconnectForcibly(1000);
        broker.destroy();
        // Waiting for the process to exit means the broker has stopped before the next test starts
        // its own.
        broker.waitFor();
    }

    /**
     * Returns null when nothing arrived on the topic, so an assertEquals reports a mismatch rather
     * than throwing a NullPointerException.
     */
    private String payload(String topic) {
        MqttMessage message = received.get(topic);
        return message == null ? null : new String(message.getPayload(), StandardCharsets.UTF_8);
    }

    @Test
    public void enablingConnectsDisablingDisconnectsAndAWrongUrlIsRetried() throws Exception {
        DevicesActivity list = openDeviceList();
        NavigationView sidebar = list.findViewById(R.id.sidebar_navigation_view);
        // Port 1 on loopback is used as a URL where the connection attempt is expected to fail.
        preferences().edit().putString(PreferenceKeys.getMqttServerUrlKey(), "tcp://127.0.0.1:1").commit();

        change(openScreen(2).findPreference(PreferenceKeys.getMqttEnableKey()), true);
        // A toast starting with "MQTT: " is what this test takes as the report of the failed
        // connection.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("MQTT: "));
        assertFalse(list.getMqttService().isConnected());

        // The URL is changed while MQTT stays enabled, so the app must connect again with the new
        // value without being switched off and on.
        preferences().edit().putString(PreferenceKeys.getMqttServerUrlKey(), url).commit();
        waitFor(() -> list.getMqttService().isConnected()
                && string(R.string.title_mqtt_connected).equals(sidebar.getMenu().findItem(R.id.status_mqtt).getTitle().toString()));

        change(openScreen(2).findPreference(PreferenceKeys.getMqttEnableKey()), false);
        waitFor(() -> !list.getMqttService().isConnected()
                && string(R.string.title_mqtt_disconnected).equals(sidebar.getMenu().findItem(R.id.status_mqtt).getTitle().toString()));
    }

    @Test
    public void pollingResultsArePublishedWithTheQosAndRetainOfTheSettings() throws Exception {
        standIn.plug.power = true;
        standIn.alarmHub.alarmMode = 2;
        store(standIn.plug);
        store(standIn.sensor);
        store(standIn.alarmHub);
        // All settings are committed before the list opens, so the app starts with MQTT enabled;
        // AT_LEAST_ONCE is QoS 1, which is asserted on the socketState message.
        preferences().edit().putBoolean(PreferenceKeys.getMqttEnableKey(), true).putString(PreferenceKeys.getMqttServerUrlKey(), url)
                .putString(PreferenceKeys.getMqttQosKey(), "AT_LEAST_ONCE").putBoolean(PreferenceKeys.getMqttRetainEnableKey(), true).commit();
        openDeviceList();

        // Topics have the form /hubId/mac/polling/field/, where the hub id is the default
        // "unknownImei".
        String sensor = "/unknownImei/" + standIn.sensor.mac + "/polling/";
        String plug = "/unknownImei/" + standIn.plug.mac + "/polling/";
        String hub = "/unknownImei/" + standIn.alarmHub.mac + "/polling/";
        // The wait covers one topic from each source; the assertions that follow rely on the other
        // topics of the same round having arrived by then.
        waitFor(() -> received.containsKey(sensor + "noise/") && received.containsKey(plug + "socketEnergy/")
                && received.containsKey(hub + "alarm/") && received.containsKey("/unknownImei/polling/battery/"));
        assertEquals("21.5", payload(sensor + "temperature/"));
        assertEquals("45.3", payload(sensor + "humidity/"));
        assertEquals("1", payload(sensor + "airQuality/"));
        assertEquals("2", payload(sensor + "light/"));
        assertEquals("0", payload(sensor + "noise/"));
        assertEquals("1", payload(plug + "socketState/"));
        assertEquals("123.45", payload(plug + "socketEnergy/"));
        // The hub's per-sensor values are nested under the hub topic by sensor id, followed by
        // status/.
        assertEquals("16", payload(hub + "1a2b3c4d/status/"));
        assertEquals("0", payload(hub + "66778899/status/"));
        assertEquals("2", payload(hub + "alarm/"));
        assertEquals("80", payload("/unknownImei/polling/battery/"));
        assertEquals(1, received.get(plug + "socketState/").getQos());

        // The broker replays a retained message to a new subscriber with its retained flag set, so
        // a fresh observer that sees socketState as retained proves the app published it with
        // retain on.
        received.clear();
        observer.disconnect();
        observer = connect(url);
        waitFor(() -> received.containsKey(plug + "socketState/"));
        assertTrue("published retained", received.get(plug + "socketState/").isRetained());
    }

    @Test
    public void commandTopicsSwitchThePlugAndSendRemoteCodes() throws Exception {
        standIn.plug.power = false;
        store(standIn.plug);
        store(standIn.remote);
        // Auto-polling is turned off so that no polling round runs alongside the published
        // commands.
        preferences().edit().putBoolean(PreferenceKeys.getMqttEnableKey(), true).putString(PreferenceKeys.getMqttServerUrlKey(), url)
                .putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        DevicesActivity list = openDeviceList();
        // Publishing waits until the app reports it is connected; these commands are not retained,
        // so anything published earlier would never reach the app.
        waitFor(() -> list.getDeviceEventCache().isMqttConnected());
        String socket = "/unknownImei/" + standIn.plug.mac + "/command/socketState/";
        String run = "/unknownImei/" + standIn.remote.mac + "/command/run/";

        observer.publish(socket, "1".getBytes(), 1, false);
        waitFor(() -> standIn.plug.power);
        // The invalid payloads "on" and "ABC" are sent between two valid ones. The later "0" must
        // still switch the plug off, and the final check requires the connection to be still up.
        observer.publish(socket, "on".getBytes(), 1, false);
        observer.publish(run, "ABC".getBytes(), 1, false);
        observer.publish(socket, "0".getBytes(), 1, false);
        waitFor(() -> !standIn.plug.power);

        // The current count is recorded so that only the code sent by the next publish is
        // examined.
        int sent = standIn.remote.receivedCodes.size();
        observer.publish(run, "2600EEFF".getBytes(), 1, false);
        waitFor(() -> standIn.remote.receivedCodes.size() == sent + 1);
        // Only the start of the code received by the remote is compared with the published hex.
        assertTrue(HexNetUtils.toHex(standIn.remote.receivedCodes.get(sent)).startsWith("2600EEFF"));
        assertTrue(list.getMqttService().isConnected());
    }
}
