package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Another program runs the server with iws.init, iws.run on a thread of its own, and
 * iws.shutdown; as a service the JVM is left alone.
 */
public class EmbeddedTest extends TestServer {

    @Test
    public void initRunAndShutdown() throws Exception {
        site("embedded");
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
        assertFalse(iws.shutdown());

        iws.shutdown(7);
        t.join(10000);
        assertFalse(t.isAlive());
        assertTrue(iws.shutdown());
        assertEquals(7, iws.getShutdownCode());
    }
}
