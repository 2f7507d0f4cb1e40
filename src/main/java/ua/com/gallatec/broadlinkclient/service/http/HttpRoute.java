/*
 * Immutable pairing of a URL string with the response handler attached to it. Both values are
 * fixed at construction and only read back through the getters.
 */
package ua.com.gallatec.broadlinkclient.service.http;

public final class HttpRoute {
    private final String url;
    private final HttpResponseHandler responseHandler;

    public HttpRoute(String url, HttpResponseHandler responseHandler) {
        this.url = url;
        this.responseHandler = responseHandler;
    }

    public final HttpResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public final String getUrl() {
        return url;
    }
}
