/*
 * Holds temperature and humidity as nullable floats, and air pollution, light and noise levels as
 * nullable bytes.
 */
package ua.com.gallatec.broadlinkclient.service.http.dto

data class A1Dto(val temperature: Float?,
                 val humidity: Float?,
                 val airPollutionLevel: Byte?,
                 val lightLevel: Byte?,
                 val noiseLevel: Byte?) : RestDto()
