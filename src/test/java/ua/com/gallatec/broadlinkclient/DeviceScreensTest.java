/*
 * Opens device screens from their cards and checks how they take data from the activity's event
 * cache, from polls and from user actions. The first test keeps auto-polling on, so the poller
 * fills the cache before the plug screen opens and keeps changing it afterwards. The other two
 * turn polling off and either store an unusable port or run one poll by hand.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ToggleButton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The plug and environment sensor screens, opened from their cards. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends AppTestSupport {

    @Test
    public void plugScreenShowsTheCachedStateFollowsPollsAndSwitchesThePlug() throws Exception {
        standIn.plug.power = true;
        // Reset so the final assert counts only commands sent during this test.
        standIn.plug.powerCommands = 0;
        store(standIn.plug);
        DevicesActivity list = openDeviceList();
        // Waits until a poll has cached both state and energy for the plug, so the screen opened
        // next can show them at once.
        waitFor(() -> list.getDeviceEventCache().getSocketStateEvents().containsKey(standIn.plug.mac)
                && list.getDeviceEventCache().getSocketEnergyEvents().containsKey(standIn.plug.mac));

        openDevice(list, standIn.plug.mac);
        ToggleButton toggle = list.findViewById(R.id.toggleButton);
        assertTrue(texts(list).contains("123.45W"));
        assertTrue(toggle.isChecked());

        // The device changes without any user action, and only a later poll can uncheck the toggle
        // and show "0.00W".
        standIn.plug.power = false;
        waitFor(() -> !toggle.isChecked() && texts(list).contains("0.00W"));

        // The click turns the plug on, and the wait ends once the device has power and the change
        // notice is shown.
        toggle.performClick();
        waitFor(() -> standIn.plug.power && texts(list).contains(string(R.string.notification_socket_state_change)));
        assertTrue(list.getDeviceEventCache().getSocketStateEvents().get(standIn.plug.mac).getSocketEnabled());
        // A count of 2 would mean the poll-driven uncheck above had been sent to the plug as a
        // command.
        assertEquals("a state read from the plug is not sent back to it", 1, standIn.plug.powerCommands);
    }

    @Test
    public void plugThatCannotBeSwitchedShowsTheErrorOnlyOnItsScreen() throws Exception {
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        // The port "not a port" cannot be used, so every switch attempt on this plug fails.
        DatabaseHelperManager.getHelper().getDeviceDao().addDevice(
                new DeviceEntity("127.0.0.1", "not a port", standIn.plug.mac, "2711", "Broken plug"));
        DevicesActivity list = openDeviceList();
        openDevice(list, standIn.plug.mac);

        ((ToggleButton) list.findViewById(R.id.toggleButton)).performClick();
        // Leaves the screen after the first failed click and runs pending transactions and the
        // looper, so that screen is fully gone before the second attempt.
        list.onBackPressed();
        list.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        // The second attempt, made with the screen open, must show the error there.
        openDevice(list, standIn.plug.mac);
        ((ToggleButton) list.findViewById(R.id.toggleButton)).performClick();
        waitFor(() -> texts(list).contains(string(R.string.error_unable_change_state)));
    }

    @Test
    public void environmentScreenShowsNoDataThenTheReadingsOfAPoll() throws Exception {
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        DeviceEntity sensor = store(standIn.sensor);
        DevicesActivity list = openDeviceList();
        openDevice(list, standIn.sensor.mac);
        // With polling off nothing is cached for the sensor, so the screen opens on the no-data
        // notice.
        assertTrue(texts(list).contains(string(R.string.notification_error_no_data)));

        // One poll of the sensor alone, run by hand.
        list.getDevicePoller().pollDevices(Collections.singletonList(sensor));
        // Readings are shown with two decimals, so 21.5 becomes "21.50 °C" and 45.3 becomes "45.30
        // %". The levels light 2, air 1 and noise 0 map to their string resources.
        waitFor(() -> texts(list).contains("21.50 °C"));
        assertTrue(texts(list).containsAll(java.util.List.of("45.30 %", string(R.string.a1_light_2), string(R.string.a1_air_1), string(R.string.a1_noise_0))));
        assertTrue(texts(list).stream().anyMatch(t -> t.startsWith(string(R.string.page_updated_at) + " ")));
        assertFalse(texts(list).contains(string(R.string.notification_error_no_data)));
    }
}
