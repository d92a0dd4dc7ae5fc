/*
 * Starts the server with a persistent FileSessionStore, takes a session cookie and counts twice,
 * then stops the server. It checks that a .ser file named after the session id exists under the
 * Default context's session_store directory. After a restart the same cookie gives count 3 with
 * new=false, so the session was read back from disk.
 */
package stec.iws;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A persistent FileSessionStore keeps a session across a restart of the server.
 */
public class FileSessionStoreTest extends TestServer {

    @Test
    public void aSessionOutlivesARestart() throws Exception {
        site("filesessions");
        config("servlets.ini", "counter=stec.iws.CounterServlet");
        config("aliases.ini", "/count=servlet:counter");
        config("session.ini", "session_store=stec.iws.FileSessionStore?persistent=y");
        start();
        String cookie = SessionTest.cookie(get("/count"));
        assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=2 "));
        stop();

        // The cookie is name=value, so the session id is everything after the first '='.
        String id = cookie.substring(cookie.indexOf('=') + 1);
        assertTrue(new File(dir, "contexts/Default/session_store/" + id + ".ser").exists());

        start();
        try {
            assertTrue(body(get("/count", "Cookie: " + cookie + "\r\n")).startsWith("count=3 new=false"));
        } finally {
            stop();
        }
    }
}
