/*
 * Checks that DevicePoller writes each device's results into the DeviceEventStore under the
 * device's MAC address. It also checks that a round that fails does not stop later rounds. Setting
 * up StartActivity starts polling; the tests then wait on the store's maps, and compare updatedAt
 * timestamps to tell one round from the next.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.com.gallatec.broadlinkclient.activity.StartActivity;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;
import ua.com.gallatec.broadlinkclient.service.DeviceEventStore;
import ua.com.gallatec.broadlinkclient.service.DevicePoller;

/** Polling results land in the event store under each device's MAC. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest extends AppTestSupport {

    @Test
    public void eachPolledDeviceLandsInTheStoreUnderItsMac() throws Exception {
        standIn.plug.power = true;
        store(standIn.plug);
        store(standIn.sensor);
        store(standIn.alarmHub);
        store(standIn.remote);

        // Running the activity lifecycle creates the poller and the event store that the
        // assertions read.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        DeviceEventStore events = start.getDeviceEventCache();
        // The wait lasts until the plug's energy and state, the sensor and the alarm hub all have
        // entries.
        waitFor(() -> events.getSocketEnergyEvents().containsKey(standIn.plug.mac) && events.getSocketStateEvents().containsKey(standIn.plug.mac)
                && events.getDeviceEvents().containsKey(standIn.sensor.mac) && events.getS1cSensorsEvents().containsKey(standIn.alarmHub.mac));

        assertEquals(123.45, events.getSocketEnergyEvents().get(standIn.plug.mac).getSocketEnergy(), 0.001);
        assertTrue(events.getSocketStateEvents().get(standIn.plug.mac).getSocketEnabled());
        assertEquals(21.5f, events.getDeviceEvents().get(standIn.sensor.mac).getTemperature(), 0.01f);
        assertEquals(1, events.getDeviceEvents().get(standIn.sensor.mac).getAirQuality());
        // The alarm hub must report three sensors.
        assertEquals(3, events.getS1cSensorsEvents().get(standIn.alarmHub.mac).getSensors().size());
        assertEquals("unknownImei", events.getSocketEnergyEvents().get(standIn.plug.mac).getHubId());
        assertFalse("a remote is not polled", events.getSocketEnergyEvents().containsKey(standIn.remote.mac));

        // The plug's power is flipped after the first round, and that round's timestamp is
        // recorded. The test then waits for a strictly later update, so the assertion reads a new
        // round and not the first one again.
        standIn.plug.power = false;
        DevicePoller poller = start.getDevicePoller();
        long firstRound = events.getSocketStateEvents().get(standIn.plug.mac).getUpdatedAt();
        waitFor(() -> events.getSocketStateEvents().get(standIn.plug.mac).getUpdatedAt() > firstRound);
        assertFalse("the next round reads the new state", events.getSocketStateEvents().get(standIn.plug.mac).getSocketEnabled());
        assertTrue(poller.isRunning());
    }

    @Test
    public void aRoundThatThrowsDoesNotHoldUpTheNextOne() throws Exception {
        // Auto-polling is off, so only the two explicit pollDevices calls run.
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A port of "not a port" makes this device unusable, so the round is expected to fail.
        start.getDevicePoller().pollDevices(List.of(new DeviceEntity("127.0.0.1", "not a port", standIn.plug.mac, "2711", "Broken plug")));
        // The pause lets the broken round fail before the next one is queued. If a failed round
        // blocked the next, the sensor would never appear in the store.
        Thread.sleep(500);
        start.getDevicePoller().pollDevices(List.of(entity(standIn.sensor)));
        waitFor(() -> start.getDeviceEventCache().getDeviceEvents().containsKey(standIn.sensor.mac));
    }
}
