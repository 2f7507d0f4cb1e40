package ua.com.gallatec.broadlinkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

/** The alarm hub's screen: its mode and sensors, and the alarm mode dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHubScreenTest extends AppTestSupport {

    @Test
    public void showsModeAndSensorsAndAppliesTheChosenMode() throws Exception {
        standIn.alarmHub.alarmMode = 0;
        standIn.alarmHub.notificationSound = true;
        standIn.alarmHub.alarmSound = false;
        store(standIn.alarmHub);
        DevicesActivity list = openDeviceList();
        waitFor(() -> list.getDeviceEventCache().getS1cSensorsEvents().containsKey(standIn.alarmHub.mac));

        openDevice(list, standIn.alarmHub.mac);
        assertTrue(texts(list).containsAll(java.util.List.of(string(R.string.s1c_alarm_status_16),
                "Front door\r\n" + string(R.string.s1c_door_16), "Hall motion\r\n" + string(R.string.s1c_motion_0))));

        shadowOf(list).clickMenuItem(R.id.action_alarm_mode);
        RadioGroup modes = latestDialog().findViewById(R.id.s1c_mode);
        CheckBox alarmSound = latestDialog().findViewById(R.id.s1c_alarm_sound_enabled);
        CheckBox notificationSound = latestDialog().findViewById(R.id.s1c_notification_sound_enabled);
        assertEquals(R.id.s1c_mode_disarmed, modes.getCheckedRadioButtonId());
        assertTrue(notificationSound.isChecked());
        assertFalse(alarmSound.isChecked());

        modes.check(R.id.s1c_mode_partial_armed);
        alarmSound.setChecked(true);
        notificationSound.setChecked(false);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(list).contains(string(R.string.notification_s1c_alarm_mode_applied)));
        assertEquals(1, standIn.alarmHub.alarmMode);
        assertTrue(standIn.alarmHub.alarmSound);
        assertFalse(standIn.alarmHub.notificationSound);
    }

    @Test
    public void leavingBeforeTheHubAnswersIsQuietAndTheModeIsStillSet() throws Exception {
        preferences().edit().putBoolean(PreferenceKeys.getEnableAutoPollingKey(), false).commit();
        standIn.alarmHub.alarmMode = 0;
        store(standIn.alarmHub);
        DevicesActivity list = openDeviceList();
        openDevice(list, standIn.alarmHub.mac);
        shadowOf(list).clickMenuItem(R.id.action_alarm_mode);
        ((RadioGroup) latestDialog().findViewById(R.id.s1c_mode)).check(R.id.s1c_mode_partial_armed);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        openDevice(list, standIn.alarmHub.mac);
        shadowOf(list).clickMenuItem(R.id.action_alarm_mode);
        ((RadioGroup) latestDialog().findViewById(R.id.s1c_mode)).check(R.id.s1c_mode_partial_armed);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(list).contains(string(R.string.notification_s1c_alarm_mode_applied)));
        assertEquals(1, standIn.alarmHub.alarmMode);
    }
}
