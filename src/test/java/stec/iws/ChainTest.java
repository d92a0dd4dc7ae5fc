/*
 * Starts one server for all its tests, with chaining and debug dumps on. Requests to /echo run
 * EchoServlet, and output typed text/x-upper is handed through its mime: alias to a second
 * EchoServlet configured with mode=upper.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With servlet_chaining=y a servlet's output goes on to the servlet of its content type; with
 * debug=y each request and response is dumped to debug/.
 */
public class ChainTest extends TestServer {

    @BeforeClass
    public static void startServer() throws Exception {
        site("chain");
        config("iws.ini", "servlet_chaining=y");
        config("iws.ini", "debug=y");
        config("servlets.ini", "echo=stec.iws.EchoServlet");
        // The same class serves as the second link of the chain, told apart by its init parameter.
        config("servlets.ini", "upper=stec.iws.EchoServlet?mode=upper");
        config("aliases.ini", "/echo=servlet:echo");
        config("aliases.ini", "text/x-upper=mime:upper");
        start();
    }

    @Test
    public void theOutputGoesThroughTheServletOfItsType() throws Exception {
        // The chain ends at text/plain, which has no alias, so the client sees that type and a
        // length equal to the final body.
        String r = get("/echo?do=chain");
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals("text/plain", header(r, "Content-Type"));
        assertEquals("CHAINED OUTPUT (text/x-upper)", body(r));
        assertEquals(String.valueOf(body(r).length()), header(r, "Content-Length"));

        // Output without a mime: alias goes out as it is, with its length
        r = get("/index.html");
        assertEquals("text/html", header(r, "Content-Type"));
        assertEquals(String.valueOf(body(r).length()), header(r, "Content-Length"));
    }

    @Test
    public void anErrorPageLeavesTheChain() throws Exception {
        // A 404 raised inside the chain reaches the client as a full error page, not as chained
        // output.
        String r = get("/missing.html");
        assertEquals("HTTP/1.1 404 Not Found", status(r));
        assertTrue(body(r).indexOf("<h1>404 Not Found</h1>") != -1);
    }

    @Test
    public void eachRequestAndResponseIsDumped() throws Exception {
        get("/echo?do=hello&dump=1");
        // Dumps are req and res files sharing a number, so the matching response is found by
        // swapping the prefix.
        File[] files = new File(dir, "debug").listFiles();
        boolean request = false, response = false;
        for (int i = 0; i < files.length; i++) {
            String text = readFile("debug/" + files[i].getName());
            if (text.startsWith("GET /echo?do=hello&dump=1 HTTP/1.1\r\n")) {
                request = files[i].getName().startsWith("req");
                String res = readFile("debug/res" + files[i].getName().substring(3));
                // The response dump holds the status line, the headers, a blank line and the body
                // exactly as sent.
                response = res.startsWith("HTTP/1.1 200 OK\r\n") && res.endsWith("\r\n\r\nhello");
            }
        }
        assertTrue(request);
        assertTrue(response);
    }
}
