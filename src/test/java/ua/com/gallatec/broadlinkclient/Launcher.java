/*
 * Boots the app the way its class comment describes, entirely inside one test method. It presets
 * preferences, follows launch intents to the final activity, optionally adds every discovered
 * device, then steps the main looper in real time and prints each card. State passes only through
 * the preferences and that final activity. runLooper is what lets work posted to the main looper,
 * including background results, actually run.
 */
package ua.com.gallatec.broadlinkclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host here: starts the manifest's launcher activity as Android would, keeps the main
 * looper running for -Dlaunch.seconds (polling, MQTT and the HTTP bridge run meanwhile), and
 * prints what the device list shows. -Dlaunch.preferences=key=value,... presets settings (as a
 * device that was set up before); -Dlaunch.discover=true taps Discover on the device list and adds
 * every device found. Not part of the test run: mvn -B test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The network must be up before any activity starts, since Discover refuses to search
        // without one.
        AppTestSupport.joinWifi();
        // An unset property splits into one empty entry, which has no "=" and is skipped by the
        // length check.
        for (String setting : System.getProperty("launch.preferences", "").split(",")) {
            // Limit 2 keeps later "=" signs in the value, so "a=b=c" sets key a to "b=c".
            String[] pair = setting.split("=", 2);
            if (pair.length == 2) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
                // Only exact "true" and "false" become booleans. Anything else, numbers included,
                // is stored as a string.
                if (pair[1].equals("true") || pair[1].equals("false")) {
                    editor.putBoolean(pair[0], Boolean.parseBoolean(pair[1])).commit();
                } else {
                    editor.putString(pair[0], pair[1]).commit();
                }
            }
        }
        // An activity that starts another during setup is replaced by the one it started, until
        // one starts nothing. With no launch intent, activity stays null.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (Boolean.getBoolean("launch.discover")) {
            shadowOf(activity).clickMenuItem(R.id.action_discover);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Discovery answers arrive in the background, and eight seconds of looper time lets
            // the result dialog appear.
            runLooper(Duration.ofSeconds(8));
            AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = found.getListView();
            for (int i = 0; i < items.getCount(); i++) {
                // Ticks every found item, so all discovered devices are added.
                items.performItemClick(items.getChildAt(i), i, i);
            }
            found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs for launch.seconds, 10 by default.
        runLooper(Duration.ofSeconds(Long.getLong("launch.seconds", 10)));

        RecyclerView list = activity.findViewById(R.id.devicesAdapter);
        // Laying out the RecyclerView creates its card views. getChildCount counts only these
        // laid-out cards and can be lower than the adapter count.
        AppTestSupport.layout(list);
        System.out.println("Device list (" + list.getAdapter().getItemCount() + "):");
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("  " + ((TextView) card.findViewById(R.id.device_name)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.device_ip)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.device_mac)).getText());
        }
    }

    private static void runLooper(Duration duration) throws InterruptedException {
        // Each pass advances the main looper's clock by 100 ms and sleeps 100 ms of real time.
        // This lets background threads progress while posted and delayed work on the main looper
        // runs.
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
