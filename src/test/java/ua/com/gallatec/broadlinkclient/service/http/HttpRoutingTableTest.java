/*
 * Registers two GET handlers, one with a wildcard segment, then checks which lookups return that
 * exact handler instance and which return null, the route count, and that clearRoutes leaves
 * nothing to find.
 */
package ua.com.gallatec.broadlinkclient.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import fi.iki.elonen.NanoHTTPD.Method;

import org.junit.Test;

/** Route lookup: exact URLs, "*" as exactly one segment, and the method. */
public class HttpRoutingTableTest {

    @Test
    public void aStarMatchesOneSegmentOfTheSameMethodOnly() {
        HttpRoutingTable table = new HttpRoutingTable();
        // Two distinct lambdas, so assertSame can tell which route matched even though both return
        // null.
        HttpResponseHandler run = session -> null;
        HttpResponseHandler list = session -> null;
        table.addRoute("/m/run/id/*/", Method.GET, run);
        table.addRoute("/m/commands/", Method.GET, list);

        assertSame(run, table.find(Method.GET, "/m/run/id/7/").getResponseHandler());
        assertSame(list, table.find(Method.GET, "/m/commands/").getResponseHandler());
        // A star stands for exactly one segment, so it neither absorbs an extra segment nor
        // matches when that segment is absent.
        assertNull(table.find(Method.GET, "/m/run/id/7/8/"));
        assertNull(table.find(Method.GET, "/m/run/id/"));
        // The same path under POST finds nothing, because the method is part of the lookup.
        assertNull(table.find(Method.POST, "/m/run/id/7/"));
        // A differing fixed segment before the star also fails to match.
        assertNull(table.find(Method.GET, "/x/run/id/7/"));

        assertEquals(2, table.getFullRouteMap().size());
        table.clearRoutes();
        assertNull(table.find(Method.GET, "/m/commands/"));
    }
}
