/*
 * Maps one stored action row to the rmaction table, linking a device by its mac (which must not be
 * null) to an optional display name and a long text payload. The row key is generated by the
 * database unless a constructor supplies it.
 */
package ua.com.gallatec.broadlinkclient.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Действие по управлению rm устройством.
 */
@DatabaseTable(tableName = "rmaction")
public final class RmActionEntity {
    /** Ключ. */
    @DatabaseField(columnName = "pkId", generatedId=true, allowGeneratedIdInsert=true)
    private Integer pkId;
    /** Mac device. */
    @DatabaseField(canBeNull = false, columnName = "mac", dataType = DataType.STRING)
    private String mac;
    /** Имя. */
    @DatabaseField(canBeNull = true, columnName = "name", dataType = DataType.STRING)
    private String name;
    /** RM data. */
    @DatabaseField(canBeNull = true, columnName = "data", dataType = DataType.LONG_STRING)
    private String data;

    /**
     * ORMLite builds entities from query results through this no-argument constructor, so it must
     * stay.
     */
    public RmActionEntity() {

    }

    /**
     * Ctor.
     *
     * @param mac
     * @param name
     * @param data
     */
    public RmActionEntity(final String mac, final String name, final String data) {
        super();

        // pkId stays null here, so the database generates the key on insert.
        this.mac = mac;
        this.name = name;
        this.data = data;
    }

    /**
     * Ctor.
     *
     * @param pkId
     * @param mac
     * @param name
     * @param data
     */
    public RmActionEntity(final int pkId, final String mac, final String name, final String data) {
        super();

        // allowGeneratedIdInsert on pkId lets this explicit key be written as given, not replaced
        // by a generated one.
        this.pkId = pkId;
        this.mac = mac;
        this.name = name;
        this.data = data;
    }

    //region геттеры, сеттеры

    public final Integer getPkId() {
        return pkId;
    }

    /**
     * The name is the only field with a setter. The mac, data and key are fixed after
     * construction.
     */
    public final void setName(final String name) {
        this.name = name;
    }

    public final String getMac() {
        return mac;
    }

    public final String getName() {
        return name;
    }

    public final String getData() {
        return data;
    }

    //endregion

    /**
     * Вернуть тектовое представление класса.
     */
    @Override
    public String toString() {
        return "RmActionEntity(pkId=" + this.pkId + ", mac=" + this.mac + ", name=" + this.name + ", data=" + this.data + ")";
    }
}
