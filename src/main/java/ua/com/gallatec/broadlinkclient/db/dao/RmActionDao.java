package ua.com.gallatec.broadlinkclient.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.List;

import ua.com.gallatec.broadlinkclient.db.entity.RmActionEntity;

/**
 * DAO for {@link RmActionEntity}
 */
public class RmActionDao extends BaseDaoImpl<RmActionEntity, Integer> {
    /**
     * Ctor.
     *
     * @param connectionSource
     * @param dataClass
     */
    public RmActionDao(final ConnectionSource connectionSource, final Class<RmActionEntity> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Вернуть все записи.
     */
    @SneakyThrows
    public List<RmActionEntity> getAllActions() {
        return queryForAll();
    }

    /**
     * Вернуть все записи, относящиеся к устройству.
     *
     * @param mac
     */
    @SneakyThrows
    public List<RmActionEntity> getActionsByMac(final String mac) {
        QueryBuilder<RmActionEntity, Integer> queryBuilder = queryBuilder();

        // The column name must match RmActionEntity's mac column. A MAC with no actions gives an
        // empty list.
        queryBuilder.where().eq("mac", mac);
        return queryBuilder.query();
    }

    /**
     * Вернуть запись по идентификатору.
     *
     * @param id
     */
    @SneakyThrows
    public RmActionEntity getActionById(final Integer id) {
        // Returns null when no row has this id.
        return queryForId(id);
    }
}
