/*
 * Starts one server for the whole class. It registers several EchoServlet instances under
 * different names and init parameters, aliases that map paths, a context App and an extension
 * filter to them, and preloading for one servlet. Each test sends HTTP requests and compares the
 * servlet's text reply, or the status, with what the servlet API promises. All tests share this
 * server, so state such as context attributes and EchoServlet.inits carries over from one test to
 * the next.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User servlets in the running server: init parameters, paths, parameters and bodies,
 * preloading, unavailability, contexts, dispatching, filters and uploads.
 */
public class ServletTest extends TestServer {

    @BeforeClass
    public static void startServer() throws Exception {
        site("servlets");
        // greeting is given twice, but the servlet sees only the first value, hi.
        config("servlets.ini", "echo=stec.iws.EchoServlet?greeting=hi&greeting=ho");
        config("servlets.ini", "named=stec.iws.EchoServlet?greeting=named");
        config("servlets.ini", "preloaded=stec.iws.EchoServlet");
        config("servlets.ini", "down=stec.iws.EchoServlet");
        config("servlets.ini", "broken=stec.iws.EchoServlet?fail=y");
        config("servlets.ini", "filtered=stec.iws.EchoServlet?greeting=filtered");
        config("aliases.ini", "/echo=servlet:echo");
        config("aliases.ini", "/down=servlet:down");
        config("aliases.ini", "/broken=servlet:broken");
        // Paths under /app/ belong to context App, whose context path is /app; appecho is mapped
        // inside it.
        config("aliases.ini", "/app/=context:App");
        config("servlets.ini", "appecho=stec.iws.EchoServlet?greeting=hi");
        config("servlets.ini", "idle=stec.iws.EchoServlet");
        config("aliases.ini", "/app/echo=servlet:appecho");
        // Any path with the .flt extension goes to the filtered servlet, whatever directory it
        // names.
        config("aliases.ini", ".flt=filter:filtered");
        // Only App gets color=blue, so color prints null in the Default context.
        config("contexts.ini", "App=color=blue");
        // A "*" alias that names no context leaves the other paths in the Default context
        config("aliases.ini", "*=servlet:echo");
        // preloaded is loaded at start. idle has no alias, so no request ever loads it.
        config("iws.ini", "preload_servlets=preloaded");
        start();
    }

    @Test
    public void initParametersAndPathInfo() throws Exception {
        assertEquals("init=hi path=/echo info=null context= color=null", body(get("/echo")));
        // Whatever follows the alias path becomes the path info.
        assertEquals("init=hi path=/echo info=/extra/path context= color=null", body(get("/echo/extra/path")));
    }

    @Test
    public void queryAndPostParametersAndTheRequestBody() throws Exception {
        // Form parameters from the body merge with those from the query. A GET has no body, so a
        // is null, and + in the query decodes to a space.
        assertEquals("a=1 q=2", body(post("/echo?do=post&q=2", "application/x-www-form-urlencoded", "a=1")));
        assertEquals("a=null q=x y", body(get("/echo?do=post&q=x+y")));
        assertEquals("line=first line", body(post("/echo?do=reader", "text/plain", "first line\nsecond")));
        assertEquals("bytes=raw body", body(post("/echo?do=stream", "application/octet-stream", "raw body")));
        // A JSON body is not form-encoded, so it adds no parameters.
        assertEquals("a=null q=3", body(post("/echo?do=post&q=3", "application/json", "{\"a\": 1}")));
        assertEquals("one|two|null", body(post("/echo?do=lines", "text/plain", "one\r\ntwo")));
    }

    @Test
    public void headersLocalesAndReset() throws Exception {
        // en-US becomes the locale en_US, and the q value orders the list, putting de second.
        assertEquals("host=127.0.0.1 locales=[en_US, de]", body(get("/echo?do=headers", "Accept-Language: en-US, de;q=0.8\r\n")));
        String r = get("/echo?do=reset");
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals(null, header(r, "X-Stale"));
        // After reset no X-Stale header remains and the status is back to 200; the locale ru then
        // selects KOI8-R as the charset.
        assertEquals("charset=KOI8-R", body(r));
    }

    @Test
    public void preloadedServletsAreLoadedAtStart() throws Exception {
        assertTrue(ServletManager.isServletLoaded("preloaded"));
        assertTrue(!ServletManager.isServletLoaded("idle"));
    }

    @Test
    public void unavailableServletsAreNotServed() throws Exception {
        String r = get("/down?do=unavailable");
        // The UnavailableException becomes a 500 whose page carries its message, and right after
        // that the servlet gets 404. The test waits 2.1 seconds before expecting it to answer
        // again.
        assertEquals("HTTP/1.1 500 Internal Server Error", status(r));
        assertTrue(body(r).indexOf("down for a while") != -1);
        assertEquals("HTTP/1.1 404 Not Found", status(get("/down")));
        Thread.sleep(2100);
        assertEquals("HTTP/1.1 200 OK", status(get("/down")));

        int inits = EchoServlet.inits;
        // broken fails in init, and both requests get 404. init ran only once, so a servlet that
        // is permanently unavailable is not tried again.
        assertEquals("HTTP/1.1 404 Not Found", status(get("/broken")));
        assertEquals("HTTP/1.1 404 Not Found", status(get("/broken")));
        assertEquals(inits + 1, EchoServlet.inits);
    }

    @Test
    public void contextsHaveParametersAttributesAndATempDirectory() throws Exception {
        assertEquals("init=hi path=/app/echo info=null context=/app color=blue", body(get("/app/echo")));
        String first = body(get("/app/echo?do=attribute"));
        // The first attribute request in App stores hits=1, and the temp directory exists at
        // contexts/App/temp. The Default context keeps its own attributes, so its count starts at
        // 1 as well.
        assertTrue(first, first.startsWith("hits=1 temp=true ") && first.endsWith("/contexts/App/temp"));
        assertTrue(body(get("/app/echo?do=attribute")).startsWith("hits=2 "));
        assertTrue(body(get("/echo?do=attribute")).startsWith("hits=1 "));
    }

    @Test
    public void includeForwardAndNamedDispatchers() throws Exception {
        // The included servlet writes hello between before; and ;after, all in one response.
        assertEquals("before;hello;after", body(get("/echo?do=include")));
        String r = get("/echo?do=forward");
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals("hello", body(r));
        // The named dispatcher reaches the servlet registered as named, which prints its own
        // greeting and the servlet path /named.
        assertEquals("init=named path=/named info=null context= color=null", body(get("/echo?do=named")));
    }

    @Test
    public void extensionFilters() throws Exception {
        // For an extension mapping, the servlet path runs up to and including page.flt, and the
        // rest, /more, is the path info.
        assertEquals("init=filtered path=/any/page.flt info=/more context= color=null", body(get("/any/page.flt/more")));
    }

    @Test
    public void multipartUploadsInMemoryAndSaved() throws Exception {
        // The boundary is XyZ. The file part's filename is a Windows path that is reported
        // unchanged as the remote path, while the saved copy takes only its last segment, a.txt.
        String form = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nMy file\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline one\r\nline two\r\n--XyZ--\r\n";
        String r = body(post("/echo?do=upload", "multipart/form-data; boundary=XyZ", form));
        assertEquals("title=My file file=C:\\docs\\a.txt type=text/plain contents=line one\r\nline two saved=null", r);
        r = body(post("/app/echo?do=save", "multipart/form-data; boundary=XyZ", form));
        assertTrue(r, r.startsWith("title=My file file=C:\\docs\\a.txt type=text/plain contents=line one\r\nline two saved="));
        assertTrue(r, r.replace('\\', '/').endsWith("/contexts/App/temp/a.txt"));

        // A file whose CRLF falls across the 8192-octet line buffer keeps its exact contents
        StringBuffer big = new StringBuffer();
        // The 8191 x's fill the line buffer up to one octet, so the CR of the closing CRLF is its
        // last octet and the LF falls in the next read. The contents must still come back with no
        // stray CR.
        for (int i = 0; i < 8191; i++)
            big.append('x');
        r = body(post("/echo?do=upload", "multipart/form-data; boundary=XyZ", form.replace("line one\r\nline two", big)));
        assertTrue(r, r.endsWith(" contents=" + big + " saved=null"));
    }
}
