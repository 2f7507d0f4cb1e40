/*
 * Tests the home-screen widget end to end. placeWidget creates a widget id and opens
 * WidgetConfigureActivity the way a launcher would. pick chooses an action from the dialog list,
 * and the add button stores a WidgetAction under the widget id and draws the widget. tap clicks
 * the drawn widget's icon, and a delete broadcast removes the stored action. Before each test the
 * remote, with one "Power" code, and the plug are stored, and the device list is opened.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.gallatec.broadlinkclient.activity.widget.WidgetConfigureActivity;
import ua.com.gallatec.broadlinkclient.activity.widget.WidgetProvider;
import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;
import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity;
import ua.com.gallatec.broadlinkclient.model.WidgetAction;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The home-screen widget, with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestSupport {

    private Application app;
    /**
     * The Robolectric shadow of this manager creates widgets and returns the views drawn for them.
     */
    private AppWidgetManager home;

    @Before
    public void storeDevices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        home = AppWidgetManager.getInstance(app);
        store(standIn.remote);
        store(standIn.plug);
        DatabaseHelperManager.getHelper().getRmActionDao().create(new RmActionEntity(standIn.remote.mac, "Power", "2600AABB"));
        openDeviceList();
    }

    /** The home screen places a widget and opens its configure activity. */
    private WidgetConfigureActivity placeWidget(int[] id) {
        // The widget id goes back through the caller's one-element array, because the method's
        // return value is the activity.
        id[0] = shadowOf(home).createWidget(WidgetProvider.class, R.layout.widget_dynamic);
        // The configure intent carries the widget id, which is the key the picked action is later
        // stored and loaded under.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id[0]);
        return Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup().get();
    }

    /**
     * Returns every name shown in the dialog before clicking the item at the given index. The list
     * holds the remote's codes first and then the plug's "On" and "Off".
     */
    private static List<String> pick(WidgetConfigureActivity configure, int item) {
        configure.findViewById(R.id.widget_select_action).performClick();
        ListView actions = latestDialog().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < actions.getCount(); i++) {
            names.add(actions.getItemAtPosition(i).toString());
        }
        // The row is clicked with a null view, and the position is passed as the id.
        actions.performItemClick(null, item, item);
        return names;
    }

    private void tap(int id) throws Exception {
        shadowOf(home).getViewFor(id).findViewById(R.id.widget_icon).performClick();
        // Running the main looper lets the work posted by the click finish before the test
        // continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void configuringListsTheActionsStoresThePickedOneAndDrawsTheWidget() {
        int[] id = new int[1];
        WidgetConfigureActivity configure = placeWidget(id);
        // Adding before an action is picked stores nothing and leaves the activity open.
        configure.findViewById(R.id.widget_add_button).performClick();
        assertNull(WidgetConfigureActivity.Companion.load(app, String.valueOf(id[0])));
        assertFalse(configure.isFinishing());

        assertEquals(List.of("Power", standIn.plug.name + " - On", standIn.plug.name + " - Off"), pick(configure, 1));
        TextView label = configure.findViewById(R.id.selected_action);
        assertEquals(standIn.plug.name + " - On", label.getText().toString());
        // Tapping the selected label opens a dialog whose field 0 renames the action.
        label.performClick();
        field(latestDialog(), 0).setText("Kettle on");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kettle on", label.getText().toString());

        configure.findViewById(R.id.widget_add_button).performClick();
        // The looper is run so that storing the action and drawing the widget finish before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WidgetAction stored = WidgetConfigureActivity.Companion.load(app, String.valueOf(id[0]));
        assertEquals("Kettle on", stored.getName());
        // Switching the plug on is stored as type SP with the data "1".
        assertEquals(WidgetAction.WidgetActionType.SP, stored.getActionType());
        assertEquals("1", stored.getData());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        assertEquals("Kettle on", ((TextView) shadowOf(home).getViewFor(id[0]).findViewById(R.id.widget_text)).getText().toString());
        assertTrue(((ImageView) shadowOf(home).getViewFor(id[0]).findViewById(R.id.widget_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theIconIsPickedWithTheStoragePermissionAndAskedForWithoutIt() throws Exception {
        int[] id = new int[1];
        WidgetConfigureActivity refused = placeWidget(id);
        // Without the storage permission, the activity asks for it when it opens; a denial shows a
        // toast.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission denied"));

        // The permission is granted before the second widget is placed, so tapping the icon opens
        // the image chooser instead of asking again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WidgetConfigureActivity configure = placeWidget(id);
        configure.findViewById(R.id.iconImage).performClick();
        Intent chooser = shadowOf(configure).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The chooser's result is delivered with a content URI, as if the user had picked an
        // image.
        shadowOf(configure).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        Bitmap shown = ((BitmapDrawable) ((ImageView) configure.findViewById(R.id.iconImage)).getDrawable()).getBitmap();
        assertNotEquals("the picked image replaces the 96 x 96 default", 96, shown.getWidth());
        pick(configure, 0);
        configure.findViewById(R.id.widget_add_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageView icon = shadowOf(home).getViewFor(id[0]).findViewById(R.id.widget_icon);
        // The widget's drawn icon must have the same size as the picked image shown in the
        // activity.
        assertEquals(shown.getWidth(), ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(shown.getHeight(), ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void tappingRunsTheActionAndDeletingForgetsIt() throws Exception {
        // The plug starts off, so switching it on from the widget can be seen.
        standIn.plug.power = false;
        int[] remote = new int[1];
        WidgetConfigureActivity configure = placeWidget(remote);
        // Item 0 is the remote's "Power" code and item 1 is the plug's "On", giving one widget of
        // each kind.
        pick(configure, 0);
        configure.findViewById(R.id.widget_add_button).performClick();
        int[] plug = new int[1];
        configure = placeWidget(plug);
        pick(configure, 1);
        configure.findViewById(R.id.widget_add_button).performClick();

        int sent = standIn.remote.receivedCodes.size();
        tap(remote[0]);
        waitFor(() -> standIn.remote.receivedCodes.size() > sent && string(R.string.notification_rm_action_run).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HexNetUtils.toHex(standIn.remote.receivedCodes.get(sent)).startsWith("2600AABB"));

        // Widget toasts are switched off and the toast record is cleared, so the count of zero
        // covers only the plug tap.
        preferences().edit().putBoolean(PreferenceKeys.getWidgetToastKey(), false).commit();
        ShadowToast.reset();
        tap(plug[0]);
        waitFor(() -> standIn.plug.power);
        assertEquals(0, ShadowToast.shownToastCount());

        // onReceive is called directly with the delete broadcast for the plug widget only, so the
        // remote widget's stored action must remain.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, plug[0]));
        assertNull(WidgetConfigureActivity.Companion.load(app, String.valueOf(plug[0])));
        assertEquals("Power", WidgetConfigureActivity.Companion.load(app, String.valueOf(remote[0])).getName());
    }
}
