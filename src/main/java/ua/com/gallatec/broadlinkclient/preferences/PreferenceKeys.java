/*
 * Central list of SharedPreferences key strings for the app's settings: first-start flag, hub id,
 * boot start, widget toast, polling, timeouts, MQTT connection options and the HTTP bridge. Each
 * key sits in a private static field read by a static getter. The nested Keys object exposes the
 * same getters as instance methods, so callers write PreferenceKeys.keys.getHubIdKey() and get the
 * same string the static getter returns. Every reader and writer of a setting must use the same
 * getter, or the value lands under a different key.
 */
package ua.com.gallatec.broadlinkclient.preferences;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PreferenceKeys {

    // Instance accessors that forward to the static key getters
    public static final class Keys {
        /**
         * Private, so instances come only through the marker constructor below.
         */
        private Keys() {}

        /**
         * The keys field calls this with null; the marker is ignored and only selects this
         * overload.
         */
        public Keys(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Each method here forwards to the static getter of the same name, so both paths yield one
         * string.
         */
        public final String getFirstStartKey() {
            return PreferenceKeys.getFirstStartKey();
        }

        public final String getHubIdKey() {
            return PreferenceKeys.getHubIdKey();
        }

        public final String getAutoStartOnBootKey() {
            return PreferenceKeys.getAutoStartOnBootKey();
        }

        public final String getWidgetToastKey() {
            return PreferenceKeys.getWidgetToastKey();
        }

        public final String getPollingIntervalKey() {
            return PreferenceKeys.getPollingIntervalKey();
        }

        public final String getEnableAutoPollingKey() {
            return PreferenceKeys.getEnableAutoPollingKey();
        }

        public final String getLearningTimeoutKey() {
            return PreferenceKeys.getLearningTimeoutKey();
        }

        public final String getDiscoveringTimeoutKey() {
            return PreferenceKeys.getDiscoveringTimeoutKey();
        }

        public final String getDeviceTimeoutKey() {
            return PreferenceKeys.getDeviceTimeoutKey();
        }

        public final String getMqttEnableKey() {
            return PreferenceKeys.getMqttEnableKey();
        }

        public final String getMqttServerUrlKey() {
            return PreferenceKeys.getMqttServerUrlKey();
        }

        public final String getMqttUsernameKey() {
            return PreferenceKeys.getMqttUsernameKey();
        }

        public final String getMqttPasswordKey() {
            return PreferenceKeys.getMqttPasswordKey();
        }

        public final String getMqttClientIdKey() {
            return PreferenceKeys.getMqttClientIdKey();
        }

        public final String getMqttQosKey() {
            return PreferenceKeys.getMqttQosKey();
        }

        public final String getMqttRetainEnableKey() {
            return PreferenceKeys.getMqttRetainEnableKey();
        }

        public final String getMqttCleanSessionEnableKey() {
            return PreferenceKeys.getMqttCleanSessionEnableKey();
        }

        public final String getHttpBridgeEnableKey() {
            return PreferenceKeys.getHttpBridgeEnableKey();
        }

        public final String getHttpBridgePortKey() {
            return PreferenceKeys.getHttpBridgePortKey();
        }

        public final String getHttpBridgeIpAddressKey() {
            return PreferenceKeys.getHttpBridgeIpAddressKey();
        }
    }

    /**
     * Shared Keys instance, built when the class is initialised; StartActivity reads its keys
     * through it.
     */
    public static final Keys keys = new Keys(null);

    private static final String versionKey = "version";

    /********* Privates ***********/
    private static String firstStartKey = "key_first_start";
    /**
     * Key under which StartActivity stores the id from DeviceIdProvider.getImei, written once
     * while absent.
     */
    private static String hubIdKey = "key_hub_id";
    /**
     * Non-final statics: the getters read the field at call time rather than a compile-time
     * constant.
     */
    private static String autoStartOnBootKey = "key_auto_start_on_boot_enable";
    private static String widgetToastKey = "key_widget_toast";
    private static String pollingIntervalKey = "key_polling_interval";
    private static String enableAutoPollingKey = "key_enable_auto_polling";
    private static String learningTimeoutKey = "key_learning_timeout";
    private static String discoveringTimeoutKey = "key_discovering_timeout";
    private static String deviceTimeoutKey = "key_device_timeout";
    private static final String enableRemoteControlKey = "key_enable_remote_control";
    /**
     * The MQTT keys cover the enable flag, server URL, credentials, client id, QoS, retain and
     * clean session. They are only names; the values live in SharedPreferences.
     */
    private static String mqttEnableKey = "key_mqtt_enable";
    private static String mqttServerUrlKey = "key_mqtt_server_url";
    private static String mqttUsernameKey = "key_mqtt_username";
    private static String mqttPasswordKey = "key_mqtt_password";
    private static String mqttClientIdKey = "key_mqtt_clientid";
    private static String mqttQosKey = "key_mqtt_qos";
    private static String mqttRetainEnableKey = "key_mqtt_retain_enable";
    private static String mqttCleanSessionEnableKey = "key_mqtt_clean_session_enable";
    private static String httpBridgeEnableKey = "key_http_bridge_enable";
    private static String httpBridgePortKey = "key_http_bridge_port";
    private static String httpBridgeIpAddressKey = "key_http_bridge_ip_address";


    /**
     * Key of the boolean that StartActivity reads with a default of true and sets to false after
     * loading the XML defaults.
     */
    public static final String getFirstStartKey() {
        return firstStartKey;
    }

    /**
     * StartActivity reads this key as a string and treats null as a missing hub id.
     */
    public static final String getHubIdKey() {
        return hubIdKey;
    }

    public static final String getAutoStartOnBootKey() {
        return autoStartOnBootKey;
    }

    public static final String getWidgetToastKey() {
        return widgetToastKey;
    }

    public static final String getPollingIntervalKey() {
        return pollingIntervalKey;
    }

    public static final String getEnableAutoPollingKey() {
        return enableAutoPollingKey;
    }

    /**
     * StartActivity loads defaults from pref_timeouts, pref_general and pref_mqtt. Those land
     * under the keys declared in the XML, so a getter here sees them only where its string
     * matches.
     */
    public static final String getLearningTimeoutKey() {
        return learningTimeoutKey;
    }

    public static final String getDiscoveringTimeoutKey() {
        return discoveringTimeoutKey;
    }

    public static final String getDeviceTimeoutKey() {
        return deviceTimeoutKey;
    }

    public static final String getMqttEnableKey() {
        return mqttEnableKey;
    }

    public static final String getMqttServerUrlKey() {
        return mqttServerUrlKey;
    }

    public static final String getMqttUsernameKey() {
        return mqttUsernameKey;
    }

    public static final String getMqttPasswordKey() {
        return mqttPasswordKey;
    }

    public static final String getMqttClientIdKey() {
        return mqttClientIdKey;
    }

    public static final String getMqttQosKey() {
        return mqttQosKey;
    }

    public static final String getMqttRetainEnableKey() {
        return mqttRetainEnableKey;
    }

    public static final String getMqttCleanSessionEnableKey() {
        return mqttCleanSessionEnableKey;
    }

    public static final String getHttpBridgeEnableKey() {
        return httpBridgeEnableKey;
    }

    public static final String getHttpBridgePortKey() {
        return httpBridgePortKey;
    }

    public static final String getHttpBridgeIpAddressKey() {
        return httpBridgeIpAddressKey;
    }
}
