/*
 * Wraps a route table keyed first by string and then by NanoHTTPD method, each entry giving an
 * HttpRoute.
 */
package ua.com.gallatec.broadlinkclient.service.http.dto

import ua.com.gallatec.broadlinkclient.service.http.HttpRoute
import fi.iki.elonen.NanoHTTPD

data class FullRoutingDto(val map: Map<String, Map<NanoHTTPD.Method, HttpRoute>>) : RestDto()
