/*
 * Empty class that declares no fields or methods and holds no state.
 */
package ua.com.gallatec.broadlinkclient.service.http.dto;

public class RestDto {
}
