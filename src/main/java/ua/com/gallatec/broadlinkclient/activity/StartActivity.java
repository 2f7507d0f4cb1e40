/*
 * Launch screen: it injects itself, seeds stored settings on first run, and asks the poller, MQTT
 * service and HTTP bridge to apply settings or start. Then it opens DevicesActivity.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ua.com.gallatec.broadlinkclient.R;
import ua.com.gallatec.broadlinkclient.dagger.App;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;
import ua.com.gallatec.broadlinkclient.service.DeviceIdProvider;

public final class StartActivity extends InjectedActivity {
    private final String tag = "StartActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before every getter call below; without it those getters throw an
        // uninitialized-property exception.
        App.getAppComponent().inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initPreferences();
        getDevicePoller().applySettings();
        getMqttService().startHealthCheckIfEnabled();
        getHttpBridge().startIfNeeded();
        // The start screen is not finished here, so it stays below DevicesActivity in the back
        // stack.
        startActivity(new Intent(this, DevicesActivity.class));
    }

    private final void initPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Read before anything is written, so a missing key counts as a first start.
        boolean isFirstStart = preferences.getBoolean(PreferenceKeys.keys.getFirstStartKey(), true);
        // The hub id is written only while absent, so the value stored on the first start is kept
        // on later starts.
        if (preferences.getString(PreferenceKeys.keys.getHubIdKey(), null) == null) {
            DeviceIdProvider deviceIdProvider = new DeviceIdProvider(this);
            editor.putString(PreferenceKeys.keys.getHubIdKey(), deviceIdProvider.getImei());
            editor.commit();
        }

        if (isFirstStart) {
            // readAgain is true, yet setDefaultValues only fills keys that have no value yet, so
            // settings the user already saved are kept.
            PreferenceManager.setDefaultValues(this, R.xml.pref_timeouts, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);
            PreferenceManager.setDefaultValues(this, R.xml.pref_mqtt, true);
            editor.putBoolean(PreferenceKeys.keys.getFirstStartKey(), false);
            editor.commit();
        }
    }
}
