/*
 * Holds S1C alarm settings and sensors together as a RestDto.
 */
package ua.com.gallatec.broadlinkclient.service.http.dto

import ua.com.gallatec.broadlink.model.S1CAlarmSettings
import ua.com.gallatec.broadlink.model.S1CSensor

/**
 * Either field, and any sensor entry, may be null.
 */
data class S1CDto(
    val alarmSettings: S1CAlarmSettings?,
    val sensors: List<S1CSensor?>?
) : RestDto()
