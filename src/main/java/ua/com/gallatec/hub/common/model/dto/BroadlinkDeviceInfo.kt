package ua.com.gallatec.hub.common.model.dto

/**
 * The device a polling event comes from, as stored in the device table.
 */
data class BroadlinkDeviceInfo(val deviceMac: String?,
                               val ip: String?,
                               val typeCode: Int,
                               val name: String?)
