/*
 * Wraps one DeviceEntity. The reference is set once in the constructor and cannot be replaced
 * afterwards.
 */
package ua.com.gallatec.broadlinkclient.model.event;

import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;

public final class DeviceHolder {
    /** Device. */
    private final DeviceEntity device;

    /**
     * Ctor.
     *
     * @param device
     */
    public DeviceHolder(final DeviceEntity device) {
        super();

        this.device = device;
    }
}
