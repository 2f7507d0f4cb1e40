package ua.com.gallatec.broadlinkclient.service.http;

public interface HttpResponseHandler {
    /**
     * Builds the full reply for one incoming request session.
     */
    NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session);
}
