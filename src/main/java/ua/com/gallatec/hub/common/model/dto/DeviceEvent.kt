package ua.com.gallatec.hub.common.model.dto

/**
 * Environment sensor readings. Light, air quality and noise are levels 0..3.
 */
class DeviceEvent(hubId: String?,
                  broadlinkDeviceInfo: BroadlinkDeviceInfo,
                  val airQuality: Int,
                  val humidity: Float,
                  val light: Int,
                  val noise: Int,
                  val temperature: Float) : HubEvent(hubId, broadlinkDeviceInfo)
