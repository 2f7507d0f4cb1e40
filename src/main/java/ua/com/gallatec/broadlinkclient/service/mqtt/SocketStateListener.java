/*
 * Turns MQTT messages on a device's "socketState" command topic into socket power calls on the
 * Broadlink API. buildSocketTopics gives the caller the single topic path to subscribe this
 * listener with. That path is built from the hub id, the device MAC and "socketState". Each
 * payload is parsed as an integer, and its sign decides whether setSocketPower switches the stored
 * device on or off.
 */
package ua.com.gallatec.broadlinkclient.service.mqtt;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jetbrains.annotations.NotNull;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;

public final class SocketStateListener extends HubCommandBase {
    public SocketStateListener(@NotNull String hubId, @NotNull DeviceEntity deviceEntity, @NotNull BroadlinkApi broadlinkApi) {
        super();
        this.hubId = hubId;
        this.deviceEntity = deviceEntity;
        this.broadlinkApi = broadlinkApi;
    }

    private final String hubId;
    private final DeviceEntity deviceEntity;
    private final BroadlinkApi broadlinkApi;
    private final String logTag = "RmMqttListener";

    @NotNull
    public List<String> buildSocketTopics() {
        String socketPath = createCommand(hubId, String.valueOf(deviceEntity.getMac()), "socketState").getPath();
        return CollectionsKt.listOf(new String[]{socketPath});
    }

    /**
     * Callback for receiving messages
     *
     * @param topic   name of the topic on the message was published to
     * @param message the actual message.
     */
    @Override
    public void messageArrived(@NotNull String topic, @NotNull MqttMessage message) {
        try {
            String payload = message.toString();
            Log.d(logTag, "Received MQTT data on: " + topic + " : " + payload);
            // Integer.parseInt accepts only a plain decimal integer, with no spaces. So "1" or "5"
            // turns power on, and "0" or "-1" turns it off. A payload such as "on", " 1" or "1.0"
            // throws NumberFormatException, and setSocketPower is never called.
            int state = Integer.parseInt(payload);
            boolean power = state > 0;
            broadlinkApi.setSocketPower(deviceEntity, power);
        } catch (Exception e) {
            // Only the exception message is logged, so the stack trace is dropped.
            Log.w(logTag, e.getMessage());
        }
    }
}
