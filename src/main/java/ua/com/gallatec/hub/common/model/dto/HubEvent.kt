package ua.com.gallatec.hub.common.model.dto

/**
 * Base of every polling event: the hub that polled, the device polled and when the event was made
 * (epoch milliseconds).
 */
open class HubEvent(val hubId: String?,
                    val broadlinkDeviceInfo: BroadlinkDeviceInfo) {
    val updatedAt: Long = System.currentTimeMillis()
}
