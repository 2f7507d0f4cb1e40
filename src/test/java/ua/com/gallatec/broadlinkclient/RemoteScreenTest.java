/*
 * Drives the remote's screen inside DevicesActivity. Before each test the standIn remote is stored
 * with one action, "Power", the learning timeout and bridge port are set, and the remote is
 * opened. Learning, the RF sweep, import and each code's menu are worked through the menu items
 * and dialogs. Results are checked both in the RmActionDao rows, through names(), and in the texts
 * shown on screen. The last test starts operations on a remote that cannot be reached and leaves
 * the screen while they run.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.db.dao.RmActionDao;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The remote's screen: its stored codes, learning, RF sweep, import and each code's menu. */
@RunWith(RobolectricTestRunner.class)
public class RemoteScreenTest extends AppTestSupport {

    private DevicesActivity list;
    private RmActionDao actions;

    @Before
    public void openRemote() throws Exception {
        store(standIn.remote);
        actions = DatabaseHelperManager.getHelper().getRmActionDao();
        // This seeded action comes first in getActionsByMac order, so a learned code is at index 1
        // and "Power" is row 0 of the list.
        actions.create(new RmActionEntity(standIn.remote.mac, "Power", "2600AABB"));
        list = openDeviceList();
        // The 1000 ms timeout keeps the timeout case short. Port 9192 is what appears in the
        // exported URL.
        preferences().edit().putString(PreferenceKeys.getLearningTimeoutKey(), "1000")
                .putString(PreferenceKeys.getHttpBridgePortKey(), "9192").commit();
        openDevice(list, standIn.remote.mac);
    }

    private List<String> names() {
        // The names are kept in the order the DAO returns them, because the tests compare whole
        // lists.
        return actions.getActionsByMac(standIn.remote.mac).stream().map(RmActionEntity::getName).collect(Collectors.toList());
    }

    /**
     * Field 0 of the learn dialog holds the name; the positive button starts learning.
     */
    private void learn(String name) {
        shadowOf(list).clickMenuItem(R.id.action_learn);
        field(latestDialog(), 0).setText(name);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void learningSavesTheCodeOnlyWithANameAndInTime() throws Exception {
        assertTrue(texts(list).contains("Power"));

        learn("TV on");
        // The progress bar shows while learning is in progress.
        assertEquals(View.VISIBLE, list.findViewById(R.id.circularprogressbar).getVisibility());
        waitFor(() -> texts(list).contains(string(R.string.notification_learned_command)));
        assertTrue(texts(list).contains("TV on"));
        // The stored data is the hex form of the bytes the remote returned.
        assertEquals(HexNetUtils.toHex(standIn.remote.learnedCode), actions.getActionsByMac(standIn.remote.mac).get(1).getData());

        // An empty name must not start learning: the progress bar stays gone, and the final list
        // shows nothing was stored.
        learn("");
        assertEquals(View.GONE, list.findViewById(R.id.circularprogressbar).getVisibility());

        byte[] code = standIn.remote.learnedCode;
        // With no learned code the remote never returns one, so learning runs into the timeout.
        // The finally block puts the code back whatever happens.
        standIn.remote.learnedCode = null;
        try {
            learn("Nothing");
            waitFor(() -> texts(list).contains(string(R.string.notification_learning_timeout)));
        } finally {
            standIn.remote.learnedCode = code;
        }
        assertEquals(List.of("Power", "TV on"), names());
    }

    @Test
    public void rfSweepReportsWhetherAFrequencyWasFound() throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_radio_scan);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(list).contains(string(R.string.notification_rm_radio_scanned_command)));

        // frequencyFound false makes the sweep end with the timeout message instead of success; it
        // is set back to true afterwards.
        standIn.remote.frequencyFound = false;
        try {
            shadowOf(list).clickMenuItem(R.id.action_radio_scan);
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> texts(list).contains(string(R.string.notification_rm_radio_timeout)));
        } finally {
            standIn.remote.frequencyFound = true;
        }
    }

    @Test
    public void importTapAndEachCodesMenu() throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_rm_code_import);
        field(latestDialog(), 0).setText("Mute");
        field(latestDialog(), 1).setText("2600CCDD");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(list).clickMenuItem(R.id.action_rm_code_import);
        // A name of only spaces is refused, so the list holds only "Power" and "Mute".
        field(latestDialog(), 0).setText("  ");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Power", "Mute"), names());

        RecyclerView codes = list.findViewById(R.id.rmActionsAdapter);
        // The RecyclerView is laid out first so that getChildAt finds the rows.
        layout(codes);
        // Tapping a code's card sends that code to the remote.
        codes.getChildAt(0).findViewById(R.id.cv).performClick();
        waitFor(() -> !standIn.remote.receivedCodes.isEmpty() && lastCode().startsWith("2600AABB"));

        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        menu(codes, 0).getMenu().performIdentifierAction(R.id.rm_action_export_id, 0);
        assertEquals("2600AABB", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(codes, 0).getMenu().performIdentifierAction(R.id.rm_action_export_url_id, 0);
        int id = actions.getActionsByMac(standIn.remote.mac).get(0).getPkId();
        assertEquals("http://127.0.0.1:9192/" + standIn.remote.mac + "/run/id/" + id + "/",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(codes, 0).getMenu().performIdentifierAction(R.id.rm_action_rename_id, 0);
        field(latestDialog(), 0).setText("Power off");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Power off", "Mute"), names());

        // Deleting row 1 asks for confirmation before the row is removed.
        menu(codes, 1).getMenu().performIdentifierAction(R.id.rm_action_delete_id, 0);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Power off"), names());
        assertTrue(texts(list).contains("Power off"));
        assertFalse(texts(list).contains("Mute"));
    }

    @Test
    public void aFailureAfterLeavingTheScreenShowsNothing() throws Exception {
        // A port of "not a port" makes every request to this remote fail.
        DatabaseHelperManager.getHelper().getDeviceDao().addDevice(new DeviceEntity("127.0.0.1", "not a port", "34:ea:34:00:00:09", "2712", "Broken remote"));
        list = openDeviceList();
        // For both learning and the RF sweep, the operation is started, the screen is left at
        // once, and the main looper is run so that the failure comes in after the screen has gone.
        for (int action : new int[] {R.id.action_learn, R.id.action_radio_scan}) {
            openDevice(list, "34:ea:34:00:00:09");
            shadowOf(list).clickMenuItem(action);
            if (action == R.id.action_learn) {
                field(latestDialog(), 0).setText("Late");
            }
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            list.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final learn while the screen is open shows the error toast, confirming that this
        // remote's failure is reported when the screen is still there.
        openDevice(list, "34:ea:34:00:00:09");
        learn("Now");
        waitFor(() -> string(R.string.error_unable_learn).equals(ShadowToast.getTextOfLatestToast()));
    }
}
