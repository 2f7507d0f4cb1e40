package ua.com.gallatec.broadlinkclient.activity

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.support.v7.app.AlertDialog
import android.text.format.Formatter
import android.view.MenuItem
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import ua.com.gallatec.broadlinkclient.R
import ua.com.gallatec.broadlinkclient.dagger.App
import ua.com.gallatec.broadlinkclient.model.event.PropertyChangedEvent
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys

/**
 * A [PreferenceActivity] that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
class SettingsActivity : DelegatingPreferenceActivity() {

    override fun isValidFragment(fragmentName: String): Boolean {
        // Only the fragment classes listed here may be opened by this activity; any other name is
        // refused. A new settings fragment, or one named in pref_headers, must be added here or it
        // will not open.
        return PreferenceFragment::class.java.name == fragmentName
                || GeneralPreferenceFragment::class.java.name == fragmentName
                || MQTTFragment::class.java.name == fragmentName
                || HttpBridgeFragment::class.java.name == fragmentName
                || TimeoutPreferenceFragment::class.java.name == fragmentName
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onBuildHeaders(target: List<PreferenceActivity.Header>) {
        // Each header in pref_headers names one of the fragments accepted by isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(getString(R.string.title_settings))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onIsMultiPane(): Boolean {
        // Infix `and` binds tighter than `>=`, so only the screen-size bits are compared.
        // Multi-pane is used only on xlarge screens; every smaller size gets the single list.
        return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    /**
     * A preference fragment for timeout settings.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class TimeoutPreferenceFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The cast throws if this fragment is hosted by any other kind of activity; the same
            // holds in the other fragments.
            val activity = activity as DelegatingPreferenceActivity
            activity.supportActionBar?.title = activity.getString(R.string.pref_category_timeouts)
            addPreferencesFromResource(R.xml.pref_timeouts)
            // bind preferences to summary attribute, so it always displays current value
            bindPreference(findPreference(PreferenceKeys.getPollingIntervalKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getDeviceTimeoutKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getDiscoveringTimeoutKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getLearningTimeoutKey()), activity)
        }
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class GeneralPreferenceFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val activity = activity as DelegatingPreferenceActivity
            activity.supportActionBar?.title = activity.getString(R.string.pref_category_general)
            addPreferencesFromResource(R.xml.pref_general)
            // bind preferences to summary attribute, so it always displays current value
            bindPreference(findPreference(PreferenceKeys.getHubIdKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getEnableAutoPollingKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getAutoStartOnBootKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getWidgetToastKey()), activity)
        }
    }

    /**
     * This fragment shows MQTT preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class MQTTFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val activity = activity as DelegatingPreferenceActivity
            activity.supportActionBar?.title = activity.getString(R.string.pref_category_mqtt)
            addPreferencesFromResource(R.xml.pref_mqtt)
            // bind preferences to summary attribute, so it always displays current value
            bindPreference(findPreference(PreferenceKeys.getMqttEnableKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getMqttServerUrlKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getMqttUsernameKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getMqttPasswordKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getMqttClientIdKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getMqttQosKey()), activity)
            bindPreference(findPreference(PreferenceKeys.getMqttRetainEnableKey()), activity)
        }
    }

    /**
     * This fragment shows HttpBridge preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class HttpBridgeFragment : PreferenceFragment() {

        @Inject
        lateinit var connectivityManager: ConnectivityManager
        @Inject
        lateinit var wifiManager: WifiManager

        override fun onCreate(savedInstanceState: Bundle?) {
            // Injection must run before wifiManager is read below; reading a lateinit field before
            // it is assigned throws.
            App.getAppComponent().inject(this)
            super.onCreate(savedInstanceState)
            val activity = activity as DelegatingPreferenceActivity
            activity.supportActionBar?.title = activity.getString(R.string.pref_category_http_bridge)
            addPreferencesFromResource(R.xml.pref_http_bridge)
            // bind preferences to summary attribute, so it always displays current value
            bindPreference(findPreference(PreferenceKeys.getHttpBridgeEnableKey()), activity)
            // The port summary must be bound before it is read for the address below, so it shows
            // the stored port rather than the XML default.
            bindPreference(findPreference(PreferenceKeys.getHttpBridgePortKey()), activity)
            val connectionInfo = wifiManager.connectionInfo
            val ipAddress = Formatter.formatIpAddress(connectionInfo.ipAddress)
            val httpAddress = "http://$ipAddress:${findPreference(PreferenceKeys.getHttpBridgePortKey()).summary}"
            findPreference(PreferenceKeys.getHttpBridgeIpAddressKey()).summary = httpAddress
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // After navigating back, the item is still passed on to super, which decides the
            // return value.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Checks length only, not content: 1 to 5 characters pass, so "12345" and "abcde" pass and
         * "123456" fails.
         */
        private fun isValidPort(value: String): Boolean {
            if (value.length == 0) {
                // an empty value is not valid
                return false
            }
            return if (value.length > 5) false else true
        }

        /**
         * Checks length only: 4 to 6 characters pass. For example "500" fails, while "1000" and
         * "999999" pass.
         */
        private fun isValidTimeout(value: String): Boolean {
            if (value.length == 0) {
                // an empty value is not valid
                return false
            }
            if (value.length > 6) return false
            return if (value.length < 4) false else true
        }

        /**
         * Each check below assigns valid on its own, so a later match overwrites an earlier one.
         * Keys that match none of the checks are always valid.
         */
        private fun isValidSetting(preferenceKey: String, value: String): Boolean {
            var valid = true
            // hub id
            if (PreferenceKeys.getHubIdKey() == preferenceKey) {
                valid = value.length > 0
            }
            // polling interval
            if (PreferenceKeys.getPollingIntervalKey() == preferenceKey) {
                valid = isValidTimeout(value)
            }
            // discovering timeout
            if (PreferenceKeys.getDiscoveringTimeoutKey() == preferenceKey) {
                valid = isValidTimeout(value)
            }
            // learning timeout
            if (PreferenceKeys.getLearningTimeoutKey() == preferenceKey) {
                valid = isValidTimeout(value)
            }
            // device timeout
            if (PreferenceKeys.getDeviceTimeoutKey() == preferenceKey) {
                valid = isValidTimeout(value)
            }
            // mqtt server URL
            if (PreferenceKeys.getMqttServerUrlKey() == preferenceKey) {
                valid = value.length > 0
            }
            // http bridge port: 1 to 5 characters
            if (PreferenceKeys.getHttpBridgePortKey() == preferenceKey) {
                valid = isValidPort(value)
            }

            return valid
        }

        /**
         * Shows a dialog about invalid user input.
         *
         * @param context
         * context to show the dialog
         */
        private fun showInvalidInputDialog(context: Context) {
            //Create the builder with required parameters - Context, Title, Positive Text
            val builder = AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_invalid_input)
                    .setPositiveButton(R.string.dialog_ok, null)
            //Now finally create and show the alert dialog
            builder.show()
        }

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.
         *
         * @param preference
         * preference to bind
         * @param context
         * context to show dialogs
         *
         */
        private fun bindPreference(preference: Preference, context: Context) {
            if (preference is CheckBoxPreference || preference is SwitchPreference) {
                // when value in the checkbox preference changes, post an event about
                // which property has been changed and what is its new value
                preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { changedPreference, newValue ->
                    val preferenceKey = changedPreference.key
                    // The change listener runs before the framework stores the new value, so the
                    // event carries newValue; it is stored here first, because the services' health
                    // checks read SharedPreferences on their own threads.
                    changedPreference.sharedPreferences.edit().putBoolean(preferenceKey, newValue as Boolean).commit()
                    EventBus.getDefault().post(PropertyChangedEvent(preferenceKey, newValue))
                    // Returning true lets the framework store the new value.
                    true
                }
            }
            if (preference is ListPreference) {
                // set a summary value
                preference.summary = PreferenceManager.getDefaultSharedPreferences(preference.context)
                        .getString(preference.key, "")

                // when value in the list preference changes
                preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { changedPreference, newValue ->
                    val stringValue = newValue.toString()
                    // The cast lets the compiler treat changedPreference as a ListPreference for
                    // the lines below.
                    changedPreference as ListPreference
                    // update list preference summary
                    val index = changedPreference.findIndexOfValue(stringValue)
                    // findIndexOfValue returns -1 for a value not among the entries, which clears
                    // the summary.
                    changedPreference.summary = if (index >= 0) changedPreference.entries[index] else null
                    val preferenceKey = changedPreference.key
                    // post an event about which property has been changed and what is its new value
                    EventBus.getDefault().post(PropertyChangedEvent(preferenceKey, newValue))
                    true
                }
            }
            if (preference is EditTextPreference) {
                // set a summary value; the MQTT password is never shown
                val isPassword = PreferenceKeys.getMqttPasswordKey() == preference.key
                if (!isPassword) preference.summary = PreferenceManager.getDefaultSharedPreferences(preference.context)
                        .getString(preference.key, "")

                // when text value in the edit text preference changes, validate it,
                // update the summary and post an event
                preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { changedPreference, newValue ->
                    val stringValue = newValue.toString()
                    val valid: Boolean
                    val preferenceKey = changedPreference.key
                    // show dialog about invalid input only when entered value is not valid
                    if (isValidSetting(preferenceKey, stringValue)) {
                        // update preference summary
                        if (!isPassword) changedPreference.summary = stringValue
                        val key = changedPreference.key
                        // post an event about which property in the preferences was updated
                        EventBus.getDefault().post(PropertyChangedEvent(key, newValue))
                        valid = true
                    } else {
                        showInvalidInputDialog(context)
                        // Returning false makes the framework discard the value, so the stored
                        // setting and its summary stay as they were.
                        valid = false
                    }
                    valid
                }
            }
        }
    }

}
