/*
 * Runs the server the way an embedding program would: init with the site directory, run on a
 * thread of its own, and shutdown from the test thread. The test checks that shutdown returns
 * false while the server runs. It also checks that a busy request holds shutdown back for about
 * shutdown_delay seconds before being stopped with a 500. Finally, the run thread must end and the
 * code passed to shutdown must be kept.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

/**
 * Another program runs the server with iws.init, iws.run on a thread of its own, and
 * iws.shutdown; as a service the JVM is left alone.
 */
public class EmbeddedTest extends TestServer {

    @Test
    public void initRunAndShutdown() throws Exception {
        site("embedded");
        config("iws.ini", "shutdown_delay=1");
        config("servlets.ini", "echo=stec.iws.EchoServlet");
        config("aliases.ini", "/echo=servlet:echo");
        iws.init(dir.getPath());
        Thread t = new Thread() {
            public void run() {
                try {
                    iws.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        assertEquals("HTTP/1.1 200 OK", status(get("/index.html")));
        // The server still answers after this call, so shutdown() with no code only reports the
        // state: false while running, true once stopped.
        assertFalse(iws.shutdown());

        // A busy request is waited for up to shutdown_delay seconds, then its handler is stopped
        Socket busy = new Socket("127.0.0.1", port);
        busy.setSoTimeout(20000);
        busy.getOutputStream().write("GET /echo?do=sleep HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
        // Waits until the servlet is actually asleep, so the shutdown below meets a handler that
        // is still busy.
        while (!EchoServlet.asleep)
            Thread.sleep(10);
        long start = System.currentTimeMillis();
        iws.shutdown(7);
        // shutdown_delay=1 means about one second of waiting; checking for 900 ms leaves room for
        // timer granularity.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals("HTTP/1.1 500 Internal Server Error", status(read(busy.getInputStream())));
        busy.close();
        t.join(10000);
        assertFalse(t.isAlive());
        assertTrue(iws.shutdown());
        assertEquals(7, iws.getShutdownCode());
    }
}
