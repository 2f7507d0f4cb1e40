/*
 * Reads and writes device rows through ORMLite and keeps the full device list in memory between
 * reads. Each write path clears that list first, including the inherited create, update and delete
 * entry points, which are routed through the same clearing code. After any write, the next
 * getAllDevices call queries the table again.
 */
package ua.com.gallatec.broadlinkclient.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;

/**
 * Access to device table.
 */
public class DeviceDao extends BaseDaoImpl {
    /** Кэш устройств. */
    private List<DeviceEntity> deviceCache;

    /**
     * Ctor.
     *
     * @param connectionSource
     * @param dataClass
     */
    public DeviceDao(final ConnectionSource connectionSource, final Class dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Добавить устройство в базу.
     *
     * @param deviceEntity
     * @return int
     */
    @SneakyThrows
    public int addDevice(final DeviceEntity deviceEntity) {
        int i;

        // The cache is cleared before the write, so even a write that throws leaves the next read
        // going back to the database.
        deviceCache = null;
        // This calls super.create and not create, because create(Object) is overridden to call
        // this method and would recurse without end.
        i = super.create(deviceEntity);
        return i;
    }

    /**
     * Вернуть все устройства.
     *
     * @return List<DeviceEntity>
     */
    @SneakyThrows
    public List<DeviceEntity> getAllDevices() {
        // A null cache means the list was never loaded or a write has happened since. Callers get
        // the same list instance until then.
        if(deviceCache == null) {
            deviceCache = queryForAll();
        }
        return deviceCache;
    }

    /**
     * Вернуть устройство по идентификатору.
     *
     * @param id
     */
    @SneakyThrows
    public DeviceEntity getDeviceById(final String id) {
        // The cast is needed because the class extends the raw BaseDaoImpl type, so queryForId
        // returns Object.
        return (DeviceEntity) queryForId(id);
    }

    /**
     * Update info.
     *
     * @param deviceEntity
     * @return int
     */
    @SneakyThrows
    public int updateDevice(final DeviceEntity deviceEntity) {
        int i;

        deviceCache = null;
        i = super.update(deviceEntity);
        return i;
    }

    /**
     * Удаление записи устройства.
     *
     * @param deviceEntity
     */
    @SneakyThrows
    public int deleteDevice(final DeviceEntity deviceEntity) {
        int i;

        deviceCache = null;
        i = super.delete(deviceEntity);
        return i;
    }

    /** {@inheritDoc} */
    @Override
    @SneakyThrows
    public int create(Object deviceEntity) {
        // Generic callers of create go through addDevice, so they also clear the cache.
        return addDevice((DeviceEntity) deviceEntity);
    }

    /** {@inheritDoc} */
    @Override
    @SneakyThrows
    public int create(Collection list) {
        int i;

        // A bulk insert clears the cache in the same way as a single insert.
        deviceCache = null;
        i = super.create(list);
        return i;
    }

    /** {@inheritDoc} */
    @Override
    @SneakyThrows
    public int update(Object device) {
        // Routed through updateDevice so the cache is cleared.
        return updateDevice((DeviceEntity) device);
    }

    /** {@inheritDoc} */
    @Override
    @SneakyThrows
    public int delete(Object device) {
        // Routed through deleteDevice so the cache is cleared.
        return deleteDevice((DeviceEntity) device);
    }
}
