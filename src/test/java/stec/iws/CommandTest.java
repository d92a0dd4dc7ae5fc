/*
 * Starts a server with an admin username and password and exercises /admin. Each refusal answers
 * with just a status code line, and a correct stop shuts the server down so later connections are
 * refused.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * CommandServlet stops the server for a local caller with the admin id and password.
 */
public class CommandTest extends TestServer {

    private static final String ADMIN = "/admin?id=admin&pw=secret&action=";

    @Test
    public void stopAndItsRefusals() throws Exception {
        site("command");
        config("iws.ini", "username=admin");
        config("iws.ini", "password=secret");
        start();
        // Without shutdown_delay a stop waits at most 60 seconds for busy requests
        assertEquals(60000, iws.shutdown_delay);

        // A wrong password gets 401, and an unsupported action gets 501.
        assertEquals("401\r\n", get("/admin?id=admin&pw=wrong&action=stop"));
        assertEquals("501\r\n", get(ADMIN + "pause"));
        // Run as a service (-DSERVICE), the server may not restart itself
        assertEquals("405\r\n", get(ADMIN + "restart"));

        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0);
        s.getOutputStream().write(("GET " + ADMIN + "stop HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
        assertEquals("403\r\n", read(s.getInputStream()));
        s.close();

        assertEquals("200\r\n", get(ADMIN + "stop"));
        // After the stop, iws.shutdown() must return true and the port must no longer accept
        // connections.
        assertTrue(iws.shutdown());
        try {
            get("/index.html");
            assertTrue("the server still answers", false);
        } catch (ConnectException expected) {
        }
    }
}
