package ua.com.gallatec.broadlinkclient.service.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.jetbrains.annotations.NotNull;

import ua.com.gallatec.broadlinkclient.service.command.PathBuilder;

/**
 * Shared base so every listener builds its command topics with the same segment layout.
 */
public abstract class HubCommandBase implements IMqttMessageListener {

    // Topic path made of hub id, device MAC, "command" and the command name
    @NotNull
    public final PathBuilder createCommand(@NotNull String hubId, @NotNull String deviceMac, @NotNull String commandName) {
        // Segment order is fixed; reordering the appends yields a different topic path.
        return (new PathBuilder()).append(hubId).append(deviceMac).append("command").append(commandName);
    }
}
