/*
 * Starts one server with CounterServlet at /count and a guarded /private/ path, then follows
 * sessions by the iwsSessionID cookie. cookie pulls the name=value pair out of a Set-Cookie header
 * so that later requests can send it back. The tests check that the count grows across requests
 * and that an error page keeps the cookie. They also check that a request from another local
 * address gets a fresh session, and that invalid or timed-out sessions lead to an expiring cookie
 * and a restart at count 1.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions found again by their cookie, checked against the client's address, and dropped
 * once invalid.
 */
public class SessionTest extends TestServer {

    @BeforeClass
    public static void startServer() throws Exception {
        site("sessions");
        config("servlets.ini", "counter=stec.iws.CounterServlet");
        config("aliases.ini", "/count=servlet:counter");
        config("resources.ini", "/private/=users");
        start();
    }

    static String cookie(String response) {
        String c = header(response, "Set-Cookie");
        // Cuts at the first ';', dropping attributes such as path and expires; with no ';' the
        // whole header value is the pair.
        return c.substring(0, c.indexOf(';') == -1 ? c.length() : c.indexOf(';'));
    }

    @Test
    public void theCookieBringsTheSessionBack() throws Exception {
        String r = get("/count");
        assertTrue(body(r).startsWith("count=1 new=true"));
        String cookie = cookie(r);
        assertTrue(cookie.startsWith("iwsSessionID="));
        // max=1800 is the session timeout in seconds, and url shows that encodeURL leaves /count
        // unchanged while a cookie carries the session.
        assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=2 new=false max=1800 url=/count"));
        assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=3 "));
        // An error page before the servlet keeps the session's cookie
        r = get("/private/page", "Cookie: " + cookie + "\r\n");
        assertEquals("HTTP/1.1 401 Unauthorized", status(r));
        assertEquals(cookie, cookie(r));
        assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=4 "));
    }

    @Test
    public void aSessionIsNotUsedFromAnotherAddress() throws Exception {
        String cookie = cookie(get("/count"));
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0);
        s.getOutputStream().write(("GET /count HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nCookie: " + cookie
                + "\r\n\r\n").getBytes());
        String r = read(s.getInputStream());
        s.close();
        // The session is not handed over: the other address gets a fresh session, and the original
        // address still sees count 2.
        assertTrue(body(r).startsWith("count=1 new=true"));
        assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=2 "));
    }

    @Test
    public void invalidatedAndExpiredSessionsAreGoneAndTheirCookieRemoved() throws Exception {
        String cookie = cookie(get("/count"));
        assertEquals("invalidated", body(get("/count?action=invalidate", "Cookie: " + cookie + "\r\n")));
        assertCookieRemoved(cookie);

        // action=short gives the session a lifetime that the 1.5-second sleep outlasts, so the
        // next request finds it expired.
        cookie = cookie(get("/count?action=short"));
        assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=2 "));
        Thread.sleep(1500);
        assertCookieRemoved(cookie);
    }

    private static void assertCookieRemoved(String cookie) throws IOException {
        String r = get("/index.html", "Cookie: " + cookie + "\r\n");
        // An empty value with an expires attribute tells the client to drop the cookie, after
        // which the old cookie starts a new session at count 1.
        assertTrue(header(r, "Set-Cookie").startsWith("iwsSessionID=; expires="));
        assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=1 new=true"));
    }
}
