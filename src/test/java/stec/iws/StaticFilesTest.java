/*
 * Starts one server for the class on the shipped site with small limits, plus a virtual host and a
 * file access log. The limits are 32 header lines, 256-character lines and 128-byte bodies. The
 * tests send raw HTTP and compare status lines, headers and bodies for plain, HEAD, conditional
 * and ranged requests, error pages, directories, virtual hosts, keep-alive and the limits. They
 * also check that each request adds one line to the access log. All tests share the server and its
 * log, so the log test counts lines before and after its own requests.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped site served by FileServlet: files, conditional and partial requests, error
 * pages, directories, virtual hosts, keep-alive, request limits and the access log.
 */
public class StaticFilesTest extends TestServer {

    @BeforeClass
    public static void startServer() throws Exception {
        site("static");
        // 13 bytes including the newline, which the Content-Length check expects.
        write("wwwroot/a.txt", "hello, world\n", false);
        write("wwwroot/docs/b.txt", "b", false);
        write("vhost/index.html", "virtual", false);
        config("iws.ini", "max_request_header_count=32");
        config("iws.ini", "max_request_header_length=256");
        config("iws.ini", "max_request_content_length=128");
        // Requests whose Host is vhost.test are served from ./vhost, a root of its own, instead of
        // wwwroot.
        config("hosts.ini", "vhost.test=./vhost");
        // FileLogger with no rollover and the default template; the log test looks for the quoted
        // request line followed by the status.
        config("logger.ini", "service=stec.iws.FileLogger?log_rollover_interval=none&access_log_template=default");
        start();
    }

    @Test
    public void servesAFileWithItsTypeLengthAndValidators() throws Exception {
        String r = get("/a.txt");
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals("text/plain", header(r, "Content-Type"));
        assertEquals("13", header(r, "Content-Length"));
        assertTrue(header(r, "Last-Modified").endsWith("GMT"));
        assertTrue(header(r, "ETag").startsWith("\""));
        assertEquals("hello, world\n", body(r));
    }

    @Test
    public void headSendsTheHeadersOnly() throws Exception {
        String r = send("HEAD /a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals("text/plain", header(r, "Content-Type"));
        assertEquals("", body(r));
    }

    @Test
    public void conditionalAndPartialRequests() throws Exception {
        String modified = header(get("/a.txt"), "Last-Modified");
        // Sending back the exact Last-Modified gives 304 with no body, while an older date gets
        // the file again.
        String r = get("/a.txt", "If-Modified-Since: " + modified + "\r\n");
        assertEquals("HTTP/1.1 304 Not Modified", status(r));
        assertEquals("", body(r));
        assertEquals("HTTP/1.1 200 OK", status(get("/a.txt", "If-Modified-Since: Thu, 01 Jan 1998 00:00:00 GMT\r\n")));

        // bytes=7-11 is inclusive at both ends, 5 bytes: world. The suffix range -2 gives the last
        // two bytes, d and the newline. An end past the file is clipped to 12, the last index of
        // 13 bytes, and a start past the end gets the whole file back.
        r = get("/a.txt", "Range: bytes=7-11\r\n");
        assertEquals("HTTP/1.1 206 Partial Content", status(r));
        assertEquals("bytes 7-11/13", header(r, "Content-Range"));
        assertEquals("world", body(r));
        assertEquals("d\n", body(get("/a.txt", "Range: bytes=-2\r\n")));
        r = get("/a.txt", "Range: bytes=7-100\r\n");
        assertEquals("bytes 7-12/13", header(r, "Content-Range"));
        assertEquals("world\n", body(r));
        assertEquals("hello, world\n", body(get("/a.txt", "Range: bytes=20-30\r\n")));

        // If-Range with the tag of an older version gets the whole new file
        write("wwwroot/r.txt", "old text", false);
        String tag = header(get("/r.txt"), "ETag");
        write("wwwroot/r.txt", "new text", false);
        // Pushes the modification time 2 seconds ahead so that the rewrite counts as a newer
        // version even if both writes land in the same second. The stale tag in If-Range then
        // brings the whole file with 200 instead of a range.
        new File(dir, "wwwroot/r.txt").setLastModified(new File(dir, "wwwroot/r.txt").lastModified() + 2000);
        r = get("/r.txt", "Range: bytes=0-2\r\nIf-Range: " + tag + "\r\n");
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals("new text", body(r));
    }

    @Test
    public void errorPagesComeFromMessagesHtml() throws Exception {
        String r = get("/missing.html");
        assertEquals("HTTP/1.1 404 Not Found", status(r));
        assertEquals("text/html", header(r, "Content-Type"));
        assertTrue(body(r).indexOf("<h1>404 Not Found</h1>") != -1);
        assertTrue(body(r).indexOf("The requested URL /missing.html was not found") != -1);

        // DELETE is refused with 405, and the error page names the method.
        r = send("DELETE /a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertEquals("HTTP/1.1 405 Method Not Allowed", status(r));
        assertTrue(body(r).indexOf("The method DELETE is not allowed") != -1);
    }

    @Test
    public void directoriesRedirectToTheDefaultPageOrAreListed() throws Exception {
        // The root redirects to index.html. docs holds only b.txt here, so it is listed with
        // absolute links.
        String r = get("/");
        assertEquals("HTTP/1.1 302 Moved Temporarily", status(r));
        assertEquals("/index.html", header(r, "Location"));

        r = get("/docs/");
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertTrue(body(r).indexOf("Index of /docs") != -1);
        assertTrue(body(r).indexOf("<a href=\"/docs/b.txt\">b.txt</a>") != -1);
    }

    @Test
    public void virtualHostsHaveTheirOwnRoot() throws Exception {
        // The Host header carries a port and mixed case, and it still matches the vhost.test
        // entry.
        String r = send("GET /index.html HTTP/1.1\r\nHost: VHost.test:" + port + "\r\nConnection: close\r\n\r\n");
        assertEquals("virtual", body(r));
        assertTrue(body(get("/index.html")).indexOf("It works") != -1);
    }

    @Test
    public void keepAliveServesSeveralRequestsOnOneConnection() throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(20000);
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        out.write("GET /a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
        String first = readResponse(in);
        // Without Connection: close, an HTTP/1.1 reply keeps the connection open, offering 15
        // seconds and 100 requests. readResponse reads exactly one reply, so the second request
        // can use the same socket.
        assertEquals("Keep-Alive", header(first, "Connection"));
        assertEquals("timeout=15, max=100", header(first, "Keep-Alive"));
        out.write("GET /docs/b.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes());
        String second = read(in);
        assertEquals("HTTP/1.1 200 OK", status(second));
        assertEquals("Close", header(second, "Connection"));
        assertEquals("b", body(second));
        s.close();

        // HTTP/1.0 keeps the connection only when asked to
        assertEquals("Close", header(send("GET /a.txt HTTP/1.0\r\n\r\n"), "Connection"));
    }

    @Test
    public void tooManyHeaderLinesAre413() throws Exception {
        StringBuffer sb = new StringBuffer("GET /a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n");
        // These 31 lines plus the request, Host and Connection lines make 34, which is over the
        // limit of 32.
        for (int i = 0; i < 31; i++)
            sb.append("X-Header-" + i + ": x\r\n");
        String r = send(sb.toString() + "\r\n");
        assertEquals("HTTP/1.1 413 Request Entity Too Large", status(r));
        assertTrue(body(r).indexOf("<h1>413 Request Entity Too Large</h1>") != -1);
        // 32 lines with the request line are still taken
        assertEquals("HTTP/1.1 200 OK", status(send(sb.toString().substring(0, sb.toString().lastIndexOf("X-Header-29")) + "\r\n")));
    }

    @Test
    public void overlongLinesAndBodiesAreRefused() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 300; i++)
            sb.append('x');
        String r = get("/a.txt?q=" + sb);
        assertEquals("HTTP/1.1 414 Request-URI Too Long", status(r));
        assertTrue(body(r).indexOf("<h1>414 Request-URI Too Long</h1>") != -1);
        assertEquals("HTTP/1.1 413 Request Entity Too Large", status(get("/a.txt", "X-Long: " + sb + "\r\n")));
        assertEquals("HTTP/1.1 413 Request Entity Too Large", status(post("/a.txt", "text/plain", sb.toString())));
        assertEquals("HTTP/1.1 200 OK", status(post("/a.txt", "text/plain", sb.substring(0, 128))));
    }

    @Test
    public void eachRequestWritesOneAccessLogLine() throws Exception {
        // Counting before and after keeps lines written by other tests on the shared server out of
        // the result.
        int before = countLines(readFile("logs/access.log"));
        get("/a.txt?x=1");
        get("/missing.html");
        String log = readFile("logs/access.log");
        assertEquals(before + 2, countLines(log));
        assertTrue(log.indexOf("\"GET /a.txt?x=1 HTTP/1.1\" 200") != -1);
        assertTrue(log.indexOf("\"GET /missing.html HTTP/1.1\" 404") != -1);
    }

    private static int countLines(String s) {
        int n = 0;
        // Counts newline characters, so a last line without a newline is not counted.
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n')
                n++;
        return n;
    }

    /** Reads one response with a Content-Length from a connection that stays open. */
    private static String readResponse(InputStream in) throws Exception {
        StringBuffer sb = new StringBuffer();
        // Reads until the blank line that ends the headers, then exactly Content-Length more
        // bytes, without waiting for the socket to close. Each byte becomes one char, which is
        // enough for the ASCII files served here.
        while (!sb.toString().endsWith("\r\n\r\n"))
            sb.append((char) in.read());
        String head = sb.toString();
        int length = Integer.parseInt(header(head, "Content-Length"));
        for (int i = 0; i < length; i++)
            sb.append((char) in.read());
        return sb.toString();
    }
}
