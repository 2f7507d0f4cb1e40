package ua.com.gallatec.hub.common.model.dto

/**
 * A smart plug's power draw in watts.
 */
class SocketEnergyEvent(hubId: String?,
                        broadlinkDeviceInfo: BroadlinkDeviceInfo,
                        val socketEnergy: Double) : HubEvent(hubId, broadlinkDeviceInfo)
