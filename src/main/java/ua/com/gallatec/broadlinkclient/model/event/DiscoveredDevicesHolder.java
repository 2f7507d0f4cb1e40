/*
 * Wraps a list of discovered BroadlinkDevice objects. It stores the caller's list itself, so later
 * changes the caller makes to that list show through.
 */
package ua.com.gallatec.broadlinkclient.model.event;

import java.util.ArrayList;

import ua.com.gallatec.broadlink.BroadlinkDevice;

public final class DiscoveredDevicesHolder {
    /** Devices. */
    private final ArrayList<BroadlinkDevice> discoveredDevices;

    /**
     * Ctor.
     *
     * @param discoveredDevices
     */
    public DiscoveredDevicesHolder(final ArrayList<BroadlinkDevice> discoveredDevices) {
        super();

        this.discoveredDevices = discoveredDevices;
    }
}
