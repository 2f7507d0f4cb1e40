/*
 * Drives DevicesActivity as a user would, through its menu items, dialogs, card popup menus,
 * sidebar and back key. Each test checks both the texts in the view tree and the rows in the
 * device DAO. add() fills and submits the add dialog, and stored() flattens the DAO rows so a test
 * can compare the whole table. Most tests turn auto-polling off before opening the list, so
 * background polls cannot change what the cards show.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.activity.SettingsActivity;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.model.event.HttpBridgeEnabledStateEvent;
import ua.com.gallatec.broadlinkclient.model.event.MqttConnectionStateEvent;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The device list: cards, adding by hand, discovery, each card's menu, the sidebar and back. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends AppTestSupport {

    /**
     * Gives one "name ip:port mac" string per row in DAO order. Comparing the full list also
     * proves that rejected inputs left no row.
     */
    private static List<String> stored() {
        return DatabaseHelperManager.getHelper().getDeviceDao().getAllDevices().stream()
                .map(d -> d.getName() + " " + d.getIp() + ":" + d.getPort() + " " + d.getMac()).collect(Collectors.toList());
    }

    /**
     * latestDialog() is looked up for each field so every value goes into the dialog this click
     * opened. The positive button submits whatever was typed, and checking the outcome is left to
     * the caller.
     */
    private static void add(DevicesActivity list, String ip, String port, String mac, String type) {
        shadowOf(list).clickMenuItem(R.id.action_device_add);
        ((EditText) latestDialog().findViewById(R.id.device_add_ip)).setText(ip);
        ((EditText) latestDialog().findViewById(R.id.device_add_port)).setText(port);
        ((EditText) latestDialog().findViewById(R.id.device_add_mac)).setText(mac);
        ((EditText) latestDialog().findViewById(R.id.device_add_type)).setText(type);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void cardsShowTheStoredDevicesAndAddingByHandChecksTheInput() {
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        store(standIn.remote);
        DevicesActivity list = openDeviceList();
        // A card shows address and port as "ip : port" with spaces, unlike stored()'s format.
        assertTrue(texts(list).containsAll(List.of(standIn.remote.name, "127.0.0.1 : 80", standIn.remote.mac)));

        // The upper-case MAC is kept as typed, as stored() later shows, and type 2711 gives the
        // card the name SP2.
        add(list, "127.0.0.1", "80", "34:EA:34:00:00:02", "2711");
        assertTrue(texts(list).containsAll(List.of("SP2", "34:EA:34:00:00:02")));

        // 300 is outside an IPv4 octet's range, so the input is refused and the notice appears in
        // the view tree rather than as a toast.
        add(list, "127.0.0.300", "80", "34:ea:34:00:00:09", "2711");
        assertTrue(texts(list).contains(string(R.string.notification_incorrect_input)));
        // All fields are valid but the MAC equals the stored remote's, so adding is refused with a
        // toast.
        add(list, "127.0.0.1", "80", standIn.remote.mac, "2712");
        assertEquals(string(R.string.notification_devices_already_exists), ShadowToast.getTextOfLatestToast());
        // An empty port is refused too; no message is checked here, only the absence of a row
        // below.
        add(list, "127.0.0.1", "", "34:ea:34:00:00:09", "2711");

        // Exactly two rows remain, so the bad address, duplicate MAC and empty-port attempts added
        // nothing.
        assertEquals(List.of(standIn.remote.name + " 127.0.0.1:80 " + standIn.remote.mac, "SP2 127.0.0.1:80 34:EA:34:00:00:02"), stored());
    }

    @Test
    public void discoveryAddsThePickedDevicesAndNeedsANetwork() throws Exception {
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        store(standIn.remote);
        DevicesActivity list = openDeviceList();
        // Set after the list opened, so discovery must read its timeout when Discover is pressed.
        preferences().edit().putString(PreferenceKeys.getDiscoveringTimeoutKey(), "1000").commit();

        shadowOf(list).clickMenuItem(R.id.action_discover);
        // The first dialog only starts the search, and the found devices arrive later in a new
        // dialog, hence the wait.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialog().getListView() != null);
        ListView found = latestDialog().getListView();
        assertEquals(4, found.getCount());
        for (int i = 0; i < found.getCount(); i++) {
            String item = found.getItemAtPosition(i).toString();
            // Only A1 and RM2 entries are ticked. The stored() check below shows that picking RM2
            // adds no row beside the remote already stored.
            if (item.startsWith("A1 ") || item.startsWith("RM2 ")) {
                found.performItemClick(found.getChildAt(i), i, i);
            }
        }
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The discovered sensor is stored under the name A1 at loopback port 80.
        assertEquals(List.of(standIn.remote.name + " 127.0.0.1:80 " + standIn.remote.mac, "A1 127.0.0.1:80 " + standIn.sensor.mac), stored());
        assertTrue(texts(list).contains("A1"));

        // With no active network, the next Discover press gives the network-disabled toast instead
        // of searching.
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(list).clickMenuItem(R.id.action_discover);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.error_network_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardMenuRenamesAndDeletesAndAnUnknownTypeIsSaidSo() throws Exception {
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        store(standIn.remote);
        // Type "ffff" is one the app does not recognise, so opening this card shows the
        // unknown-device notice instead of a device screen.
        DatabaseHelperManager.getHelper().getDeviceDao().addDevice(new DeviceEntity("127.0.0.1", "80", "34:ea:34:00:00:09", "ffff", "Odd"));
        DevicesActivity list = openDeviceList();
        RecyclerView cards = list.findViewById(R.id.devicesAdapter);

        // Card 0 is the stored remote; its popup menu action is run by id without showing the
        // menu.
        menu(cards, 0).getMenu().performIdentifierAction(R.id.device_action_rename_id, 0);
        field(latestDialog(), 0).setText("TV remote");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(list).contains("TV remote"));
        // Looking the device up by MAC confirms that the new name was saved, not only shown.
        assertEquals("TV remote", DatabaseHelperManager.getHelper().getDeviceDao().getDeviceById(standIn.remote.mac).getName());

        openDevice(list, "34:ea:34:00:00:09");
        assertTrue(texts(list).contains(string(R.string.notification_unknown_device)));

        // Card 1 is the "Odd" device. Delete asks for confirmation, so the positive click is what
        // removes the row.
        menu(cards, 1).getMenu().performIdentifierAction(R.id.device_action_delete_id, 0);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(DatabaseHelperManager.getHelper().getDeviceDao().getDeviceById("34:ea:34:00:00:09"));
        assertFalse(texts(list).contains("Odd"));
    }

    @Test
    public void sidebarOpensItsPagesFollowsTheServicesAndBackLeavesInSteps() throws Exception {
        DevicesActivity list = openDeviceList();
        NavigationView sidebar = list.findViewById(R.id.sidebar_navigation_view);
        DrawerLayout drawer = list.findViewById(R.id.drawer_layout);

        // Posting the two state events on the default EventBus changes the sidebar status titles.
        // Idling the main looper runs whatever the subscribers queued before the titles are read.
        EventBus.getDefault().post(new MqttConnectionStateEvent(true));
        EventBus.getDefault().post(new HttpBridgeEnabledStateEvent(true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(string(R.string.title_mqtt_connected), sidebar.getMenu().findItem(R.id.status_mqtt).getTitle().toString());
        assertEquals(string(R.string.title_http_bridge_on), sidebar.getMenu().findItem(R.id.status_http_bridge).getTitle().toString());

        sidebar.getMenu().performIdentifierAction(R.id.sidebar_settings, 0);
        // Settings is opened as a separate activity, which Robolectric records rather than starts.
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        sidebar.getMenu().performIdentifierAction(R.id.help_faq, 0);
        Intent faq = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getData().toString().endsWith("/faq.html"));

        // The about page appears inside this activity's view tree, so the back press below must
        // remove it without leaving the list.
        sidebar.getMenu().performIdentifierAction(R.id.help_about, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(texts(list).contains(string(R.string.title_version) + " 1.6.10"));
        list.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(texts(list).contains(string(R.string.title_version) + " 1.6.10"));

        // The drawer is laid out first so it has sizes to open with. The back press then closes it
        // with animation, so the loop drives computeScroll until the drawer reports closed.
        layout(drawer);
        drawer.openDrawer(sidebar, false);
        list.onBackPressed();
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(sidebar);
        });
        assertNull(shadowOf(list).getNextStartedActivity());

        // Back now goes in steps. The first press on the bare list only shows the press-again
        // notice and starts nothing, and the second starts a HOME intent.
        list.onBackPressed();
        assertTrue(texts(list).contains(string(R.string.notification_press_back_to_quit)));
        assertNull(shadowOf(list).getNextStartedActivity());
        list.onBackPressed();
        assertTrue(shadowOf(list).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
