package ua.com.gallatec.hub.common.model.dto

import ua.com.gallatec.broadlink.model.S1CAlarmSettings
import ua.com.gallatec.broadlink.model.S1CSensor

/**
 * An alarm hub's sensors and its alarm settings, read in one polling round.
 */
class S1CSensorsEvent(hubId: String?,
                      broadlinkDeviceInfo: BroadlinkDeviceInfo,
                      val sensors: List<S1CSensor>,
                      val alarmSettings: S1CAlarmSettings) : HubEvent(hubId, broadlinkDeviceInfo)
