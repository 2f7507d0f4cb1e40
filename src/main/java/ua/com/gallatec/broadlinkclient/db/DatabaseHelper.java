/*
 * Opens the local SQLite database through ORMLite at schema version 4, creating the device and
 * rmaction tables on a fresh install and patching older schemas step by step on upgrade. It also
 * hands out one lazily built DAO per entity type, bound to the helper's connection source and
 * reused until the helper is closed.
 */
package ua.com.gallatec.broadlinkclient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import lombok.SneakyThrows;

import ua.com.gallatec.broadlinkclient.db.dao.DeviceDao;
import ua.com.gallatec.broadlinkclient.db.dao.RmActionDao;
import ua.com.gallatec.broadlinkclient.db.entity.DeviceEntity;
import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity;

/**
 * Database ORM helper.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Built on the first getRmActionDao call and reused after that.
     */
    private RmActionDao mRmActionDao;
    private DeviceDao mDeviceDao;

    /**
     * Ctor.
     *
     * @param context
     */
    public DatabaseHelper(final Context context) {
        // SQLiteOpenHelper compares the version stored on disk with this 4 to choose onCreate or
        // onUpgrade, so any schema change needs this number raised along with a matching step in
        // onUpgrade.
        super(context, "broadlink_client", null, 4);
    }

    /**
     * Создание таблиц при инициализации базы.
     */
    public void createTables() throws SQLException {
        TableUtils.createTable(connectionSource, DeviceEntity.class);
        TableUtils.createTable(connectionSource, RmActionEntity.class);
    }

    /**
     * Получить доступ к методам DAO.
     *
     * @return DeviceDao
     */
    @SneakyThrows
    public DeviceDao getDeviceDao() {
        // Lombok's SneakyThrows lets the SQLException from the DAO constructor escape without
        // being declared.
        if(mDeviceDao == null) {
            mDeviceDao = new DeviceDao(getConnectionSource(), DeviceEntity.class);
        }
        return mDeviceDao;
    }

    /**
     * Получить доступ к методам DAO для объектов {@link RmActionEntity}.
     *
     * @return {@link RmActionDao}
     */
    @SneakyThrows
    public RmActionDao getRmActionDao() {
        if(mRmActionDao == null) {
            mRmActionDao = new RmActionDao(getConnectionSource(), RmActionEntity.class);
        }
        return mRmActionDao;
    }

    /**
     * Очистить ссылку при закрытии соединения с базой.
     */
    @Override
    public void close() {
        super.close();
        // The next getDeviceDao call then builds a new DeviceDao, which starts with an empty
        // device cache.
        mDeviceDao = null;
    }

    /**
     * Задать действия при создании базы.
     *
     * @param db {@link SQLiteDatabase}
     * @param connectionSource {@link ConnectionSource}
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(TAG, "Database is not found: broadlink_client");
            // A fresh install gets the current schema straight away, so none of the onUpgrade
            // steps run for it.
            createTables();
        } catch (SQLException sql_e) {
            Log.e(TAG, "error creating DB broadlink_client");
            // Rethrowing unchecked makes the failure abort the opening of the database.
            throw new RuntimeException(sql_e);
        }
    }

    /**
     * Задать действия при изменении версии базы.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each step runs when the stored version predates it. Upgrading from 1 runs both steps,
        // while upgrading from 3 runs only the port column step.
        if(oldVersion < 2) {
            try {
                TableUtils.createTable(connectionSource, RmActionEntity.class);
            }catch (SQLException sql_e) {
                // A failure here is only printed, and the upgrade goes on to the next step.
                sql_e.printStackTrace();
            }
        }

        if(oldVersion < 4) {
            // The DEFAULT fills the new column for every existing device row.
            db.execSQL("ALTER TABLE device ADD COLUMN port TEXT DEFAULT 80");
        }
    }
}
