/*
 * Holds a non-null name and data string for a new action; no id is included.
 */
package ua.com.gallatec.broadlinkclient.service.http.dto

data class RMActionAddRequestDto(val name: String,
                                 val data: String) : RestDto()
