/*
 * Runs each protocol operation of the BroadlinkApi from services() against the standIn devices
 * that AppTestSupport provides. Each test builds a DeviceEntity for one standIn device with
 * entity() and calls the api on it. It checks both the api's return values and the fields the
 * standIn device records. setUp fetches the api before every test. The last test points the same
 * calls at port 8099 to check the null results and how long they take.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.gallatec.broadlink.BroadlinkDevice;
import ua.com.gallatec.broadlink.model.A1Sensors;
import ua.com.gallatec.broadlink.model.S1CAlarmMode;
import ua.com.gallatec.broadlink.model.S1CAlarmSettings;
import ua.com.gallatec.broadlink.model.S1CSensor;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The protocol jobs, run through BroadlinkApi as the app builds it, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BroadlinkApiTest extends AppTestSupport {

    private BroadlinkApi api;

    @Before
    public void setUp() {
        api = services().getBroadlinkApi();
    }

    @Test
    public void discoveryFindsTheStandInDevices() {
        // The 1000 argument bounds how long discovery waits, and all four standIn devices must
        // answer within it for the size check to hold.
        List<BroadlinkDevice> found = api.discoverDevices(1000);

        assertEquals(4, found.size());
        // Each device is reduced to "mac/type" and the list is sorted, so the check does not
        // depend on the order in which answers arrive.
        assertEquals(List.of("34:ea:34:00:00:01/2712", "34:ea:34:00:00:02/2711", "34:ea:34:00:00:03/2714", "34:ea:34:00:00:04/2722"),
                found.stream().map(d -> d.getMac() + "/" + d.deviceTypeHex()).sorted().collect(Collectors.toList()));
        // Only the unsorted first entry is checked, which holds because every standIn device
        // answers from loopback.
        assertEquals("127.0.0.1", found.get(0).getIpAddress());
    }

    @Test
    public void plugSwitchesAndReportsEnergy() {
        DeviceEntity plug = entity(standIn.plug);

        api.setSocketPower(plug, true);
        // Reads the standIn plug's own field, so the command is shown to have reached the device
        // and not only the api's answer.
        assertTrue(standIn.plug.power);
        assertEquals(Boolean.TRUE, api.getSocketState(plug));
        // Power on reports 123.45 and power off reports 0.0; the 0.001 delta absorbs
        // floating-point conversion of the reading.
        assertEquals(123.45, api.getPowerConsumption(plug), 0.001);

        api.setSocketPower(plug, false);
        assertEquals(Boolean.FALSE, api.getSocketState(plug));
        assertEquals(0.0, api.getPowerConsumption(plug), 0.001);
    }

    @Test
    public void environmentSensorReadings() {
        A1Sensors readings = api.getA1Sensors(entity(standIn.sensor));

        // Temperature and humidity are floats compared within 0.01, while the light, air and noise
        // levels are whole levels compared exactly.
        assertEquals(21.5f, readings.getTemperature(), 0.01f);
        assertEquals(45.3f, readings.getHumidity(), 0.01f);
        assertEquals(2, readings.getLightlevel());
        assertEquals(1, readings.getAirPollutionLevel());
        assertEquals(0, readings.getNoiseLevel());
    }

    @Test
    public void alarmHubSensorsAndSettings() {
        DeviceEntity hub = entity(standIn.alarmHub);

        List<S1CSensor> sensors = api.getS1CSensors(hub);
        assertEquals(3, sensors.size());
        assertEquals("Front door", sensors.get(0).getName());
        assertEquals(S1CSensor.SensorType.DOOR_SENSOR, sensors.get(0).getSensorType());
        assertEquals(Integer.valueOf(16), sensors.get(0).getStatus());
        assertEquals("1a2b3c4d", sensors.get(0).getSerial());
        assertEquals(S1CSensor.SensorType.MOTION_SENSOR, sensors.get(1).getSensorType());
        assertEquals(S1CSensor.SensorType.KEY_FOB, sensors.get(2).getSensorType());
        assertEquals("Key fob", sensors.get(2).getName());

        // The constructor's second argument is the notification sound and its third is the alarm
        // sound. Passing false then true means a swapped mapping fails the two asserts below.
        api.setS1CAlarmSettings(hub, new S1CAlarmSettings(S1CAlarmMode.ARMED, false, true));
        S1CAlarmSettings settings = api.getS1CAlarmSettings(hub);
        assertEquals(S1CAlarmMode.ARMED, settings.getAlarmMode());
        assertFalse(settings.isEnableNotificationSound());
        assertTrue(settings.isEnableAlarmSound());
    }

    @Test
    public void remoteSendsLearnsAndSweeps() {
        DeviceEntity remote = entity(standIn.remote);

        api.sendData(remote, HexNetUtils.fromHex("2600AABBCCDD"));
        // Six bytes are sent and the recorded code is expected as those six bytes followed by six
        // zero bytes, twelve in all.
        assertEquals("2600AABBCCDD000000000000", lastCode());

        // The learned code must match the remote's learnedCode byte for byte, received within the
        // 1000 limit.
        assertArrayEquals(standIn.remote.learnedCode, api.receiveDataWithRetry(remote, 1000));
        assertFalse("learning is cancelled afterwards", standIn.remote.learning);
        assertTrue(api.sendBooleanWithRetry(remote, 1000));
    }

    @Test
    public void deviceThatDoesNotAnswerGivesNullOrFalseWithinTheTimeout() {
        // The timeout is written as the string "300" after setUp fetched the api, so the api must
        // pick it up at call time for the elapsed-time check to pass.
        preferences().edit().putString(PreferenceKeys.getDeviceTimeoutKey(), "300").commit();
        // Same plug data but port 8099, where no standIn device listens, so none of the calls
        // below gets an answer.
        DeviceEntity silent = entity(standIn.plug, 8099);
        long start = System.currentTimeMillis();

        assertNull(api.getSocketState(silent));
        assertNull(api.getPowerConsumption(silent));
        assertNull(api.getA1Sensors(entity(standIn.sensor, 8099)));
        assertNull(api.getS1CSensors(entity(standIn.alarmHub, 8099)));
        assertNull(api.receiveDataWithRetry(entity(standIn.remote, 8099), 500));
        // Four calls at the 300 device timeout plus a 500 receive window must finish together
        // within 5000 ms. This fails if any call keeps retrying past its limit.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
