package ua.com.gallatec.hub.common.model.dto

/**
 * Whether a smart plug's power is on.
 */
class SocketStateEvent(hubId: String?,
                       broadlinkDeviceInfo: BroadlinkDeviceInfo,
                       val socketEnabled: Boolean) : HubEvent(hubId, broadlinkDeviceInfo)
