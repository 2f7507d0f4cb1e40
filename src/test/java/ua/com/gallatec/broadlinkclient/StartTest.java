/*
 * Checks that the first launch of StartActivity writes the default preferences and then starts
 * DevicesActivity, whose device list is empty because no device has been stored.
 */
package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.activity.StartActivity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void firstStartStoresDefaultsAndOpensTheEmptyDeviceList() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals("unknownImei", preferences().getString(PreferenceKeys.getHubIdKey(), null));
        assertEquals("2000", preferences().getString(PreferenceKeys.getDeviceTimeoutKey(), null));
        assertEquals("AT_MOST_ONCE", preferences().getString(PreferenceKeys.getMqttQosKey(), null));
        // The intent StartActivity started is reused to build DevicesActivity, so it receives
        // whatever extras StartActivity sent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());

        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, next).setup().get();
        RecyclerView list = devices.findViewById(R.id.devicesAdapter);
        assertNotNull(list.getAdapter());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
