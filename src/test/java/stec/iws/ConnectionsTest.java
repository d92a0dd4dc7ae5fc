/*
 * Starts a server with one handler at first and two at most, then holds both handlers with
 * kept-alive connections. It checks that a third connection gets no answer, then frees one and
 * shows that a new connection is served without a third handler.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

/**
 * Handlers: connections are started at once, more up to max_connections, and a handler is
 * used again once its connection ends.
 */
public class ConnectionsTest extends TestServer {

    @Test
    public void handlersUpToMaxConnectionsAreUsedAgain() throws Exception {
        site("connections");
        config("iws.ini", "connections=1");
        config("iws.ini", "max_connections=2");
        start();
        try {
            Socket a = open();
            Socket b = open();
            // The second connection made the server start a second handler.
            assertEquals(2, iws.actualConnections);

            // A third connection at once is refused
            Socket c = new Socket("127.0.0.1", port);
            c.setSoTimeout(10000);
            c.getOutputStream().write("GET /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
            // A refused connection shows up as end of stream or as a reset, and either passes.
            try {
                assertEquals(-1, c.getInputStream().read());
            } catch (java.io.IOException reset) {
            }
            c.close();

            a.close();
            // Waits up to about 5 seconds (100 × 50 ms) for the handler of a to return to the idle
            // list.
            for (int i = 0; i < 100 && iws.usedConnections > 1; i++)
                Thread.sleep(50);
            Socket d = open();
            // Still 2, because d is served by the handler that a released.
            assertEquals(2, iws.actualConnections);
            b.close();
            d.close();
        } finally {
            stop();
        }
    }

    /** A kept-alive connection that has had one answer. */
    private static Socket open() throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(10000);
        s.getOutputStream().write("GET /index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
        InputStream in = s.getInputStream();
        StringBuffer sb = new StringBuffer();
        // Reads byte by byte up to the end of the page, so the socket stays open with nothing left
        // unread.
        while (!sb.toString().endsWith("</html>\n"))
            sb.append((char) in.read());
        assertEquals("HTTP/1.1 200 OK", status(sb.toString()));
        return s;
    }
}
