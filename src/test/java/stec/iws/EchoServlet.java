/*
 * A test servlet that answers, as plain text, with what the server exposes to it: init and context
 * parameters, request paths, parameters, body, headers, locales, context attributes, dispatchers
 * and multipart uploads. service first checks the init parameter mode. When it is upper, the
 * servlet ignores the query and upper-cases the request body, acting as the last link of a chain.
 * Otherwise the first value of the query parameter do selects one branch, and most branches reply
 * through send, which sets the type and length before writing. The static fields inits and asleep
 * let the tests count init calls and know when a sleep request has begun.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Shows what a servlet sees of the server. The query parameter "do" picks what it does;
 * the init parameter "mode=upper" makes it the end of a servlet chain, and "fail=y" makes
 * its init fail.
 */
public class EchoServlet extends HttpServlet {

    /**
     * Counts init calls across all instances. This includes instances whose init then fails,
     * because the increment comes before the fail check, and tests compare the count before and
     * after their requests.
     */
    static int inits;
    /**
     * Set once a sleep request has started; volatile so that the test thread polling it sees the
     * write made on the request thread.
     */
    static volatile boolean asleep;

    public void init(ServletConfig config) throws ServletException {
        // super.init must come first so that getInitParameter and getServletContext have a config
        // to read later in service.
        super.init(config);
        inits++;
        // An UnavailableException with no duration marks the servlet as permanently unavailable
        // under the servlet API.
        if ("y".equals(config.getInitParameter("fail")))
            throw new UnavailableException("broken");
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        ServletContext context = getServletContext();
        // In upper mode the whole body is read, upper-cased and echoed with the request's content
        // type in brackets; for example, body "chained output" with type text/x-upper gives
        // "CHAINED OUTPUT (text/x-upper)".
        if ("upper".equals(getInitParameter("mode"))) {
            send(resp, "text/plain", readAll(req.getInputStream()).toUpperCase() + " (" + req.getContentType() + ")");
            return;
        }
        String query = req.getQueryString();
        // parseQueryString maps each name to a String array. With no query string or no do
        // parameter, action becomes the empty string and the default branch runs.
        String[] values = query == null ? null : (String[]) HttpUtils.parseQueryString(query).get("do");
        String action = values == null ? "" : values[0];
        if (action.equals("hello")) {
            // Writes with no content type or length, so the reply is just the five bytes.
            resp.getOutputStream().print("hello");
        } else if (action.equals("post")) {
            send(resp, "text/plain", "a=" + req.getParameter("a") + " q=" + req.getParameter("q"));
        } else if (action.equals("reader")) {
            send(resp, "text/plain", "line=" + req.getReader().readLine());
        } else if (action.equals("lines")) {
            // The cast holds only when the server's RequestInputStream backs the request. readLine
            // gives null after the last line, so body "one\r\ntwo" yields "one|two|null".
            RequestInputStream in = (RequestInputStream) req.getInputStream();
            send(resp, "text/plain", in.readLine() + "|" + in.readLine() + "|" + in.readLine());
        } else if (action.equals("headers")) {
            send(resp, "text/plain", "host=" + req.getHeader("host") + " locales=" + Collections.list(req.getLocales()));
        } else if (action.equals("reset")) {
            // The status and header are set only to show that reset discards them. The locale set
            // afterwards then decides the charset that getCharacterEncoding reports.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.setHeader("X-Stale", "y");
            resp.reset();
            resp.setLocale(new Locale("ru"));
            send(resp, "text/plain", "charset=" + resp.getCharacterEncoding());
        } else if (action.equals("stream")) {
            send(resp, "text/plain", "bytes=" + readAll(req.getInputStream()));
        } else if (action.equals("attribute")) {
            Integer hits = (Integer) context.getAttribute("hits");
            // The count is kept per context: the first request in a context finds no attribute and
            // stores 1, and each later request stores the previous value plus one.
            hits = new Integer(hits == null ? 1 : hits.intValue() + 1);
            context.setAttribute("hits", hits);
            File temp = (File) context.getAttribute("javax.servlet.context.tempdir");
            // Backslashes become slashes so the path ends the same way on every platform.
            send(resp, "text/plain", "hits=" + hits + " temp=" + temp.isDirectory() + " " + temp.getPath().replace('\\', '/'));
        } else if (action.equals("include")) {
            resp.getOutputStream().print("before;");
            // The path starts with a slash, so it resolves from the context root; the text printed
            // before and after surrounds the included hello.
            req.getRequestDispatcher("/echo?do=hello").include(req, resp);
            resp.getOutputStream().print(";after");
        } else if (action.equals("forward")) {
            // With no leading slash, this path resolves relative to the current request's path.
            req.getRequestDispatcher("echo?do=hello").forward(req, resp);
        } else if (action.equals("named")) {
            context.getNamedDispatcher("named").forward(req, resp);
        } else if (action.equals("upload") || action.equals("save")) {
            File temp = (File) context.getAttribute("javax.servlet.context.tempdir");
            Hashtable parts;
            try {
                // save passes the context temp directory so that the file is written to disk;
                // upload passes null so that it stays in memory. Any parse exception is rethrown
                // as a ServletException that keeps only its message.
                parts = MultiPartForm.parse(req, action.equals("save") ? temp.getPath() : null, -1);
            } catch (Exception e) {
                throw new ServletException(e.getMessage());
            }
            FileUpload upload = (FileUpload) ((Vector) parts.get("file")).elementAt(0);
            // A null buffer means the file went to disk, so its contents are read back from the
            // local path.
            String contents = upload.getBuffer() == null ? readAll(new FileInputStream(upload.getLocalFilePath()))
                    : new String(upload.getBuffer());
            send(resp, "text/plain", "title=" + ((Vector) parts.get("title")).elementAt(0) + " file=" + upload.getRemoteFilePath()
                    + " type=" + upload.getContentType() + " contents=" + contents + " saved=" + upload.getLocalFilePath());
        } else if (action.equals("sleep")) {
            // The flag is raised before sleeping so the test knows this handler is busy. An
            // interrupt only ends the sleep early, after which the reply is still attempted.
            asleep = true;
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
            }
            resp.getOutputStream().print("slept");
        } else if (action.equals("unavailable")) {
            // Marks the servlet unavailable for 3 seconds; ServletTest expects 404 for the servlet
            // during that window.
            throw new UnavailableException("down for a while", 3);
        } else if (action.equals("chain")) {
            // Writes through getWriter with its own content type and no length, unlike the
            // branches that use send.
            resp.setContentType("text/x-upper");
            resp.getWriter().print("chained output");
        } else {
            // getInitParameter returns one value, so with greeting=hi&greeting=ho this prints only
            // hi.
            send(resp, "text/plain", "init=" + getInitParameter("greeting") + " path=" + req.getServletPath() + " info="
                    + req.getPathInfo() + " context=" + req.getContextPath() + " color=" + context.getInitParameter("color"));
        }
    }

    private static void send(HttpServletResponse resp, String type, String text) throws IOException {
        resp.setContentType(type);
        resp.setContentLength(text.length());
        resp.getOutputStream().print(text);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        // Copies byte by byte until end of stream, then decodes the bytes with the platform
        // default charset.
        while ((c = in.read()) != -1)
            out.write(c);
        return out.toString();
    }
}
