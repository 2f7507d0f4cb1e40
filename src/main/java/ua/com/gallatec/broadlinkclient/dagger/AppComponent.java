/*
 * Declares the injection entry points that DaggerAppComponent implements: each inject call fills
 * the fields of one activity, fragment or widget receiver from shared services. App builds the
 * component once and hands it out through getAppComponent.
 */
package ua.com.gallatec.broadlinkclient.dagger;

import ua.com.gallatec.broadlinkclient.activity.DeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.DevicesActivity;
import ua.com.gallatec.broadlinkclient.activity.RmDeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.S1cAlarmFragment;
import ua.com.gallatec.broadlinkclient.activity.SettingsActivity;
import ua.com.gallatec.broadlinkclient.activity.Sp2DeviceFragment;
import ua.com.gallatec.broadlinkclient.activity.StartActivity;
import ua.com.gallatec.broadlinkclient.activity.widget.WidgetConfigureActivity;
import ua.com.gallatec.broadlinkclient.activity.widget.WidgetProvider;

public interface AppComponent {
    void inject(StartActivity startActivity);

    void inject(WidgetConfigureActivity startActivity);

    void inject(DevicesActivity startActivity);

    void inject(SettingsActivity.HttpBridgeFragment httpBridgeFragment);

    void inject(WidgetProvider widgetProvider);

    /**
     * Overloads are chosen by the argument's compile-time type, so a fragment must be passed as
     * its own declared class to reach its injector.
     */
    void inject(DeviceFragment connectionFragment);
    void inject(RmDeviceFragment scanFragment);
    void inject(S1cAlarmFragment deviceFragment);
    void inject(Sp2DeviceFragment mainFragment);
}
