package ua.com.gallatec.broadlinkclient.service.http;

import java.util.LinkedHashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Routes keyed by URL, then by HTTP method. A "*" segment of a route URL matches any one segment
 * of a request URI, so "/mac/run/id/&#42;/" matches "/mac/run/id/7/".
 */
public final class HttpRoutingTable {
    private final Map<String, Map<NanoHTTPD.Method, HttpRoute>> routes = new LinkedHashMap<>();

    public synchronized void addRoute(String url, NanoHTTPD.Method method, HttpResponseHandler responseHandler) {
        Map<NanoHTTPD.Method, HttpRoute> byMethod = routes.get(url);
        if (byMethod == null) {
            byMethod = new LinkedHashMap<>();
            routes.put(url, byMethod);
        }
        byMethod.put(method, new HttpRoute(url, responseHandler));
    }

    /**
     * Returns null when no route of this method matches the URI.
     */
    public synchronized HttpRoute find(NanoHTTPD.Method method, String uri) {
        Map<NanoHTTPD.Method, HttpRoute> exact = routes.get(uri);
        if (exact != null && exact.containsKey(method)) {
            return exact.get(method);
        }
        for (Map.Entry<String, Map<NanoHTTPD.Method, HttpRoute>> entry : routes.entrySet()) {
            if (entry.getValue().containsKey(method) && matches(entry.getKey(), uri)) {
                return entry.getValue().get(method);
            }
        }
        return null;
    }

    private static boolean matches(String url, String uri) {
        String[] urlSegments = url.split("/", -1);
        String[] uriSegments = uri.split("/", -1);
        if (urlSegments.length != uriSegments.length) {
            return false;
        }
        for (int i = 0; i < urlSegments.length; i++) {
            if (!"*".equals(urlSegments[i]) && !urlSegments[i].equals(uriSegments[i])) {
                return false;
            }
        }
        return true;
    }

    public synchronized void clearRoutes() {
        routes.clear();
    }

    public synchronized Map<String, Map<NanoHTTPD.Method, HttpRoute>> getFullRouteMap() {
        return new LinkedHashMap<>(routes);
    }
}
