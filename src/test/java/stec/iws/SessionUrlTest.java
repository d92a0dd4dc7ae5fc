/*
 * Runs the server with sessions carried in URLs instead of cookies. The first response sets no
 * cookie, and the servlet's url field holds /count with iwsSessionID in its query. Requesting that
 * URL continues the same session at count 2. max=1800 is the 30-minute default in seconds.
 */
package stec.iws;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With source=url the session id travels in the URLs that encodeURL writes; sessions last
 * 30 minutes by default.
 */
public class SessionUrlTest extends TestServer {

    @Test
    public void anEncodedUrlCarriesTheSession() throws Exception {
        site("sessionurl");
        config("servlets.ini", "counter=stec.iws.CounterServlet");
        config("aliases.ini", "/count=servlet:counter");
        // Without timeout and interval the defaults of 30 and 5 minutes hold
        write("config/session.ini", "source=url\n", false);
        start();
        try {
            String r = get("/count");
            assertNull(header(r, "Set-Cookie"));
            // url= is the last field of the body, so everything after it is the encoded URL.
            String url = body(r).substring(body(r).indexOf("url=") + 4);
            assertTrue(url, url.startsWith("/count?iwsSessionID="));
            assertTrue(body(r).startsWith("count=1 new=true max=1800 "));
            assertTrue(body(get(url)).startsWith("count=2 new=false max=1800 url=" + url));
        } finally {
            stop();
        }
    }
}
