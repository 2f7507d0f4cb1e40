/*
 * Holds MQTT connection settings: url, username, password, client id, QoS level, and the retain
 * and clean-session flags. Every field is a non-null type.
 */
package ua.com.gallatec.broadlinkclient.service.http.dto

import ua.com.gallatec.broadlinkclient.model.QoS

data class MqttConfigRequestDto(val url: String,
                                val username: String,
                                val password: String,
                                val clientId: String,
                                val qos: QoS,
                                val retain: Boolean,
                                val cleanSession: Boolean) : RestDto()
