/*
 * Each operation on a stored device builds a new BroadlinkDevice from a DeviceEntity (IP, port
 * text, MAC text, type code), authenticates it with a timeout read from shared preferences, and
 * only then sends one request. No BroadlinkDevice is kept between calls, so every operation,
 * disconnect included, authenticates again. When authentication fails, methods return null, false
 * or nothing instead of throwing. The two retry methods repeat one operation until it succeeds or
 * a deadline passes, then call disconnect.
 */
package ua.com.gallatec.broadlinkclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import java.util.List;

import ua.com.gallatec.broadlink.BroadlinkDevice;
import ua.com.gallatec.broadlink.DeviceDiscovery;
import ua.com.gallatec.broadlink.model.A1Sensors;
import ua.com.gallatec.broadlink.model.Mac;
import ua.com.gallatec.broadlink.model.S1CAlarmSettings;
import ua.com.gallatec.broadlink.model.S1CSensor;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.preferences.PreferenceKeys;

public final class BroadlinkApi {

    /**
     * Used only to reach the default shared preferences for the timeout.
     */
    private final Context context;
    private final DeviceDiscovery deviceDiscovery;

    private final WifiManager wifiManager;

    private final String TAG = "BroadlinkApi";

    public BroadlinkApi(WifiManager wifiMgr, Context context) {
        this.wifiManager = wifiMgr;
        this.context = context;
        this.deviceDiscovery = new DeviceDiscovery();

    }

    /**
     * Reads the timeout fresh on every call; it is stored as a string under
     * PreferenceKeys.getDeviceTimeoutKey() with 2000 ms as the default, and a stored value that is
     * not a whole number makes Long.parseLong throw NumberFormatException.
     */
    private long getTimeoutMs() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        long deviceDiscoveryTimeout = Long.parseLong(sharedPreferences.getString(PreferenceKeys.getDeviceTimeoutKey(), "2000"));
        return deviceDiscoveryTimeout;
    }

    public Boolean getSocketState(DeviceEntity deviceEntity) {

        // Integer.parseInt throws NumberFormatException for non-numeric port text; every device
        // method repeats this same construction.
        BroadlinkDevice device = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode()
        );

        long timeout = getTimeoutMs();
        Boolean stateForDiscoveredDevice = null;
        // Returns null rather than false on failed authentication, so a caller can tell an
        // unreachable socket from one that is switched off.
        if (!device.authenticate(timeout)) {
            return null;
        }
        final boolean switchState = device.getPowerState(timeout);
        Log.d(TAG, "SP2SocketState: " + switchState);
        stateForDiscoveredDevice = switchState;
        return stateForDiscoveredDevice;
    }

    /**
     * The phone's Wi-Fi address, formatted as dotted IPv4 text by Formatter.formatIpAddress, is
     * handed to DeviceDiscovery; unlike the other methods, the timeout comes from the caller, not
     * from preferences.
     */
    public List<BroadlinkDevice> discoverDevices(int timeoutMs) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        List<BroadlinkDevice> discoveredDevices = deviceDiscovery.discover(ipAddress, 0, timeoutMs);
        return discoveredDevices;

    }

    public void setS1CAlarmSettings(DeviceEntity deviceEntity, S1CAlarmSettings alarmSettings) {
        BroadlinkDevice device = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();
        // On failed authentication the method returns without writing and gives the caller no
        // signal.
        if (!device.authenticate(timeout)) {
            return;
        }
        device.setAlarmSettings(alarmSettings, timeout);
        Log.d(TAG, "Set S1C alarm settings: " + alarmSettings);

    }

    public void setSocketPower(DeviceEntity deviceEntity, boolean power) {
        BroadlinkDevice device = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();
        if (!device.authenticate(timeout)) {
            return;
        }
        if (power) {
            device.setPowerState(true, timeout);
        } else {
            device.setPowerState(false, timeout);
        }


    }

    public void sendData(DeviceEntity deviceEntity, byte[] byteArray) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();
        if (!bdDevice.authenticate(timeout)) {
            return;
        }
        bdDevice.sendData(byteArray, timeout);
    }

    public byte[] receiveData(DeviceEntity deviceEntity, long delayMs) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();
        if (!bdDevice.authenticate(timeout)) {
            return null;
        }
        byte[] result = null;
        // Only this method in the class catches exceptions: any failure in startReceiving or
        // receiveData is logged as a warning and turned into null, which receiveDataWithRetry
        // treats as a reason to try again.
        try {
            bdDevice.startReceiving(timeout);
            result = bdDevice.receiveData(delayMs, timeout);
        } catch (Exception e) {
            Log.w(TAG, e);
            result = null;
        }
        return result;
    }

    /**
     * Returns a boxed Double so that null can mean failed authentication.
     */
    public Double getPowerConsumption(DeviceEntity deviceEntity) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();
        if (!bdDevice.authenticate(timeout)) {
            return null;
        }
        return bdDevice.getPowerConsumption(timeout);
    }

    /**
     * false covers both failed authentication and a negative answer, so sendBooleanWithRetry
     * cannot tell them apart and simply retries.
     */
    public boolean sendBooleanQuery(DeviceEntity deviceEntity, long delayMs) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();
        if (!bdDevice.authenticate(timeout)) {
            return false;
        }
        return bdDevice.sendBooleanQuery(timeout, delayMs);

    }

    public A1Sensors getA1Sensors(DeviceEntity deviceEntity) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();

        A1Sensors a1Sensors = null;

        if (!bdDevice.authenticate(timeout)) {
            return null;
        }
        a1Sensors = bdDevice.getA1Sensors(timeout);
        Log.d(TAG, "A1 sensors: " + a1Sensors);
        return a1Sensors;

    }

    /**
     * retrieveIntervalMs is both the total retry window and the delay given to each receiveData
     * attempt. The deadline is checked only before an attempt, so the last one can end after it:
     * with 5000 ms, an attempt that returns null after 3000 ms leaves 2000 ms, so a second attempt
     * starts and may run its full length. A window of 0 or less makes no attempt and returns null.
     */
    public byte[] receiveDataWithRetry(DeviceEntity deviceEntity, long retrieveIntervalMs) {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + retrieveIntervalMs;
        byte[] result = null;
        while (result == null && (endTime - System.currentTimeMillis()) > 0) {
            result = receiveData(deviceEntity, retrieveIntervalMs);
        }
        // disconnect runs whether or not data arrived, and it authenticates a new device again to
        // do so.
        disconnect(deviceEntity);
        return result;

    }

    /**
     * null means failed authentication, as distinct from whatever list the device call returns.
     */
    public List<S1CSensor> getS1CSensors(DeviceEntity deviceEntity) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();
        if (!bdDevice.authenticate(timeout)) {
            return null;
        }
        List<S1CSensor> ar = bdDevice.getS1CSensors(timeout);
        Log.d(TAG, "S1C sensors: " + ar);
        return ar;

    }

    /**
     * Follows the same deadline rule as receiveDataWithRetry, with delayMs as both window and
     * per-attempt delay; the loop stops at the first true.
     */
    public boolean sendBooleanWithRetry(DeviceEntity deviceEntity, long delayMs) {
        boolean result = false;
        long startTime = System.currentTimeMillis();
        long endTime = startTime + delayMs;

        while (!result && ((endTime - System.currentTimeMillis()) > 0)) {
            result = sendBooleanQuery(deviceEntity, delayMs);
        }
        disconnect(deviceEntity);
        return result;
    }

    public S1CAlarmSettings getS1CAlarmSettings(DeviceEntity deviceEntity) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();

        S1CAlarmSettings ar = null;
        if (!bdDevice.authenticate(timeout)) {
            return null;
        }
        ar = bdDevice.getS1CAlarmSettings(timeout);
        Log.d(TAG, "S1C alarm settings: " + ar);
        return ar;
    }

    /**
     * Needs its own authentication before the disconnect request; if that fails, nothing is sent.
     */
    public void disconnect(DeviceEntity deviceEntity) {
        BroadlinkDevice bdDevice = new BroadlinkDevice(
                deviceEntity.getIp(),
                Integer.parseInt(deviceEntity.getPort()),
                new Mac(deviceEntity.getMac()),
                deviceEntity.getTypeCode());
        long timeout = getTimeoutMs();

        if (!bdDevice.authenticate(timeout)) {
            return;
        }
        bdDevice.disconnect(timeout);
    }

}
