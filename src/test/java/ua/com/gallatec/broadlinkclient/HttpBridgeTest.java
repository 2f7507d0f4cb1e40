/*
 * Starts the app's HTTP bridge through its settings switch and calls it over loopback with
 * HttpURLConnection. The @Before method stores four standIn devices, turns polling off, writes a
 * free port into the bridge port preference and opens the device list. The tests then read that
 * list's getHttpBridge(). Each test must call startBridge() before call(). Responses are compared
 * as "code body" strings, so JSON quoting and field order are part of what is checked.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The HTTP bridge's REST API, called over loopback with a plain HTTP client. */
@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest extends AppTestSupport {

    private int port;
    private DevicesActivity list;

    @Before
    public void storeDevices() throws Exception {
        // The chosen port is written, as a string, to the bridge port preference before the list
        // opens.
        port = freePort();
        store(standIn.plug);
        store(standIn.remote);
        store(standIn.sensor);
        store(standIn.alarmHub);
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false)
                .putString(PreferenceKeys.getHttpBridgePortKey(), String.valueOf(port)).commit();
        list = openDeviceList();
    }

    private void startBridge() throws Exception {
        // Settings screen 3 holds the bridge switch, and change() flips it as a user would. The
        // bridge starts in the background, hence the wait on isStarted().
        change(openScreen(3).findPreference(PreferenceKeys.getHttpBridgeEnableKey()), true);
        waitFor(() -> list.getHttpBridge().isStarted());
    }

    /** Status code and body of one request. */
    private String call(String method, String path, String body) throws Exception {
        // The result has the form "200 \"OK\"". A null body sends no output at all, while "" sends
        // a body of zero bytes.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above HttpURLConnection's getInputStream throws, so the error
        // stream is read instead.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void enablingServesTheFixedPathsAndTheSidebarFollows() throws Exception {
        NavigationView sidebar = list.findViewById(R.id.sidebar_navigation_view);
        startBridge();
        waitFor(() -> string(R.string.title_http_bridge_on).equals(sidebar.getMenu().findItem(R.id.status_http_bridge).getTitle().toString()));

        // "/" and "/index.html" both serve the HTML page that starts with <h2>.
        assertTrue(call("GET", "/", null).startsWith("200 <h2>"));
        assertTrue(call("GET", "/index.html", null).startsWith("200 <h2>"));
        String api = call("GET", "/api/", null);
        // The route table lists the plug's socketState/1 route as accepting POST and the remote's
        // run-by-id route with a * in place of the id.
        assertTrue(api.contains("\"/" + standIn.plug.mac + "/socketState/1/\":{\"POST\"") && api.contains("\"/" + standIn.remote.mac + "/run/id/*/\""));
        String devices = call("GET", "/devices/", null);
        assertTrue(devices.startsWith("200 [") && devices.contains("\"mac\":\"" + standIn.sensor.mac + "\""));
        // An unknown path and a known route with an unknown MAC both give 404, and only the
        // three-digit code is parsed.
        assertEquals(404, Integer.parseInt(call("GET", "/nothing/", null).substring(0, 3)));
        assertEquals(404, Integer.parseInt(call("GET", "/34:ea:34:00:00:09/environment/", null).substring(0, 3)));

        change(openScreen(3).findPreference(PreferenceKeys.getHttpBridgeEnableKey()), false);
        waitFor(() -> !list.getHttpBridge().isStarted()
                && string(R.string.title_http_bridge_off).equals(sidebar.getMenu().findItem(R.id.status_http_bridge).getTitle().toString()));
    }

    @Test
    public void plugStateIsReadAndSwitchedAndItsEnergyRead() throws Exception {
        standIn.plug.power = false;
        startBridge();
        String plug = "/" + standIn.plug.mac;
        // State comes back as a JSON string, "0" or "1", while energy below is a bare number.
        assertEquals("200 \"0\"", call("GET", plug + "/socketState/", null));
        // A GET on the socketState/1 path switches the plug, as the POST with an empty body does
        // further down.
        assertEquals("200 \"OK\"", call("GET", plug + "/socketState/1/", null));
        assertTrue(standIn.plug.power);
        assertEquals("200 \"1\"", call("GET", plug + "/socketState/", null));
        assertEquals("200 123.45", call("GET", plug + "/socketEnergy/", null));
        assertEquals("200 \"OK\"", call("POST", plug + "/socketState/0/", ""));
        assertEquals(false, standIn.plug.power);
    }

    @Test
    public void remoteCodesAreAddedListedAndRun() throws Exception {
        startBridge();
        String remote = "/" + standIn.remote.mac;
        // The first action's id 50 becomes its primary key. The second has no id, so the expected
        // listing reads its assigned key back from the DAO.
        assertEquals("200 \"OK\"", call("POST", remote + "/add/", "[{\"id\":50,\"name\":\"Vol+\",\"data\":\"2600AA01\"},{\"name\":\"Vol-\",\"data\":\"2600BB02\"}]"));
        List<RmActionEntity> stored = DatabaseHelperManager.getHelper().getRmActionDao().getActionsByMac(standIn.remote.mac);
        assertEquals(List.of("Vol+", "Vol-"), stored.stream().map(RmActionEntity::getName).collect(Collectors.toList()));
        assertEquals(Integer.valueOf(50), stored.get(0).getPkId());
        assertEquals("200 [{\"id\":50,\"name\":\"Vol+\",\"data\":\"2600AA01\"},{\"id\":" + stored.get(1).getPkId() + ",\"name\":\"Vol-\",\"data\":\"2600BB02\"}]",
                call("GET", remote + "/commands/", null));

        // The run route takes the code as a JSON string. Only the start of the last sent code is
        // checked, because more bytes may follow.
        assertEquals("200 \"OK\"", call("POST", remote + "/run/", "\"2600CC03\""));
        assertTrue(lastCode().startsWith("2600CC03"));
        assertEquals("200 \"OK\"", call("GET", remote + "/run/id/50/", null));
        assertTrue(lastCode().startsWith("2600AA01"));
        // An unknown id gives 404 with the message as a JSON string.
        assertEquals("404 \"RM Action is not found by id: 999\"", call("POST", remote + "/run/id/999/", ""));
        String malformed = call("POST", remote + "/run/", "{not json");
        // Malformed JSON gives 500 with the Gson exception's class name at the start of the body.
        // The body is also the assert message, so a mismatch shows it.
        assertTrue(malformed, malformed.startsWith("500 \"com.google.gson.JsonSyntaxException"));
    }


    @Test
    public void alarmStatusAndEnvironmentAreRead() throws Exception {
        // An alarmMode of 1 on the hub is expected to read back as PARTIAL_ARMED.
        standIn.alarmHub.alarmMode = 1;
        startBridge();
        String alarm = call("GET", "/" + standIn.alarmHub.mac + "/alarmStatus/", null);
        assertTrue(alarm, alarm.startsWith("200 {\"alarmSettings\":{\"alarmMode\":\"PARTIAL_ARMED\""));
        assertTrue(alarm, alarm.contains("\"name\":\"Hall motion\"") && alarm.contains("\"serial\":\"66778899\""));
        // Environment fields come in a fixed order: temperature, humidity, airPollutionLevel,
        // lightLevel, noiseLevel.
        assertEquals("200 {\"temperature\":21.5,\"humidity\":45.3,\"airPollutionLevel\":1,\"lightLevel\":2,\"noiseLevel\":0}",
                call("GET", "/" + standIn.sensor.mac + "/environment/", null));
    }

    @Test
    public void mqttSettingsPostedAreStoredAndShownInTheSettings() throws Exception {
        startBridge();
        // Posted MQTT settings are written to the preferences. The settings screen 2 summary then
        // shows the server URL, and qos is stored as its name string.
        assertEquals("200 \"OK\"", call("POST", "/settings/mqtt/", "{\"url\":\"tcp://127.0.0.1:1883\",\"username\":\"hub\",\"password\":\"secret\","
                + "\"clientId\":\"hub-1\",\"qos\":\"EXACTLY_ONCE\",\"retain\":true,\"cleanSession\":true}"));
        assertEquals("tcp://127.0.0.1:1883", openScreen(2).findPreference(PreferenceKeys.getMqttServerUrlKey()).getSummary());
        assertEquals("hub-1", preferences().getString(PreferenceKeys.getMqttClientIdKey(), null));
        assertEquals("EXACTLY_ONCE", preferences().getString(PreferenceKeys.getMqttQosKey(), null));
        assertTrue(preferences().getBoolean(PreferenceKeys.getMqttRetainEnableKey(), false));
        assertTrue(preferences().getBoolean(PreferenceKeys.getMqttCleanSessionEnableKey(), false));
    }
}
