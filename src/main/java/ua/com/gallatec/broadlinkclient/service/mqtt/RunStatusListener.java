package ua.com.gallatec.broadlinkclient.service.mqtt;

import android.util.Log;

import b.a.h;

import java.util.List;

import org.a.a.a.a.p;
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
        // Subscribes to one "run" topic per device, keyed by this hub id and the device MAC.
        return h.a(new String[]{createCommand(hubId, String.valueOf(deviceEntity.getMac()), "run").getPath()});
    }

    @Override
    public void a(@NotNull String topic, @NotNull p message) {
        try {
            String payload = message.toString();
            Log.d(logTag, "Received MQTT data on: " + topic + " : " + payload);
            // The payload must be hex text. A malformed value throws, is logged below, and nothing
            // is sent.
            broadlinkApi.sendData(deviceEntity,  HexNetUtils.fromHex(payload));
        } catch (Exception e) {
            Log.w(logTag, e);
        }
    }
}
