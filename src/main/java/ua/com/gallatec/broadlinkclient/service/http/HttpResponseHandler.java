/*
 * Contract for turning a NanoHTTPD request session into a response.
 */
package ua.com.gallatec.broadlinkclient.service.http;

import fi.iki.elonen.NanoHTTPD;

public interface HttpResponseHandler {
    NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session);
}
