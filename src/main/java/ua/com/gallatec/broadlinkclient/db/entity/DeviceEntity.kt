/*
 * Stores one Broadlink device as a row of the ORMLite "device" table, with every column kept as a
 * string and the MAC address as primary key. Identity, equality and hashing depend only on the
 * MAC, and the entity can be turned into a BroadlinkDeviceInfo for outgoing events.
 */
package ua.com.gallatec.broadlinkclient.db.entity

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import ua.com.gallatec.hub.common.model.dto.BroadlinkDeviceInfo

@DatabaseTable(tableName = "device")
class DeviceEntity() {

    @DatabaseField(columnName = "ip", dataType = DataType.STRING)
    var ip: String? = null

    @DatabaseField(columnName = "port", dataType = DataType.STRING)
    var port: String? = null

    /**
     * The MAC is the row id, so saving another entity with the same MAC targets the same row.
     */
    @DatabaseField(id = true, unique = true, columnName = "mac", dataType = DataType.STRING, canBeNull = false)
    var mac: String? = null

    @DatabaseField(columnName = "type", dataType = DataType.STRING)
    var type: String? = null

    @DatabaseField(columnName = "name", dataType = DataType.STRING, canBeNull = true)
    var name: String? = null

    /**
     * ORMLite builds rows through the no-argument primary constructor; this one is for creating
     * entities in code.
     */
    constructor(ip: String, port: String, mac: String, type: String, name: String) : this() {
        this.ip = ip
        this.port = port
        this.mac = mac
        this.type = type
        this.name = name
    }

    /**
     * Only the MAC is compared, so two entities with different ip, type or name are still equal
     * when their MACs match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceEntity

        if (mac != other.mac) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashing matches equals by using only the MAC; a null MAC hashes to 0.
        return mac?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "DeviceEntity(mac=$mac, ip=$ip, type=$type, name=$name)"
    }

    // The device type is stored as a hexadecimal string
    fun getTypeCode(): Int {
        // For example, type "2711" gives 10001; a null or non-hex type makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(type, 16)
    }

    fun toDeviceInfo(): BroadlinkDeviceInfo {
        return BroadlinkDeviceInfo(mac, ip, getTypeCode(), name)
    }

}
