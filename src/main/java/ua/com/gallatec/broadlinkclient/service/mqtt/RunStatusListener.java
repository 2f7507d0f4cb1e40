/*
 * Forwards MQTT messages from one device's "run" command topic to the Broadlink API as data for
 * that device. The caller subscribes this listener using the topic from buildRunTopics. That topic
 * is built from the hub id, the device MAC and the "run" command name. messageArrived then reads
 * each payload as text, converts it with HexNetUtils.fromHex and passes the bytes to sendData for
 * the stored device.
 */
package ua.com.gallatec.broadlinkclient.service.mqtt;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jetbrains.annotations.NotNull;

import ua.com.gallatec.broadlinkclient.BroadlinkApi;
import ua.com.gallatec.broadlinkclient.HexNetUtils;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;

public final class RunStatusListener extends HubCommandBase {
    public RunStatusListener(@NotNull String hubId, @NotNull DeviceEntity deviceEntity,
                             @NotNull BroadlinkApi broadlinkApi) {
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
    public List<String> buildRunTopics() {
        // The list always holds exactly one topic path.
        return CollectionsKt.listOf(new String[]{createCommand(hubId, String.valueOf(deviceEntity.getMac()), "run").getPath()});
    }

    @Override
    public void messageArrived(@NotNull String topic, @NotNull MqttMessage message) {
        try {
            String payload = message.toString();
            Log.d(logTag, "Received MQTT data on: " + topic + " : " + payload);
            broadlinkApi.sendData(deviceEntity,  HexNetUtils.fromHex(payload));
        } catch (Exception e) {
            Log.w(logTag, e);
        }
    }
}
