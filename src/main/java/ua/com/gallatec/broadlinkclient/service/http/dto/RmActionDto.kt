/*
 * Holds an action's id, name and data, each nullable, so any of them may be absent.
 */
package ua.com.gallatec.broadlinkclient.service.http.dto

data class RmActionDto(val id: Int?,
                       val name: String?,
                       val data: String?) : RestDto()
