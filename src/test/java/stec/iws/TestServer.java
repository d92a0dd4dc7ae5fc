/*
 * Prepares and drives a live server for one test class: site() copies the shipped site into
 * target/sites, deletes any earlier copy first, and appends a free port to its config. start()
 * then initialises the server on that directory and runs it on a background thread. The static dir
 * and port set by site() are shared by every other helper, so site() must come first. Requests go
 * out as raw HTTP/1.1 over a socket, and the answer is read as one ISO-8859-1 string that status,
 * header and body cut apart.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;

/**
 * Runs the server of one test class: a copy of the shipped site under target/sites,
 * changed by the test, started through iws.init and iws.run on a thread of its own, and
 * stopped after the test class at the latest.
 */
public class TestServer {

    public static File dir;
    public static int port;

    /** Copies site/ to target/sites/name, replacing an earlier copy. */
    public static File site(String name) throws IOException {
        // Made absolute here so that start() hands iws.init a full path.
        dir = new File("target/sites/" + name).getAbsoluteFile();
        // Clearing first keeps files left by an earlier run from surviving into this copy.
        delete(dir);
        copy(new File("site"), dir);
        port = freePort();
        config("iws.ini", "port=" + port);
        return dir;
    }

    /** Appends a line to a config file; a key given again overrides the shipped one. */
    public static void config(String file, String line) throws IOException {
        // Paths are taken under config/ of the copied site, and the trailing newline keeps the
        // next appended line separate.
        write("config/" + file, line + "\n", true);
    }

    /** Writes a file of the site. */
    public static void write(String path, String text, boolean append) throws IOException {
        File f = new File(dir, path);
        // Creating parent folders lets a test add files at nested paths the shipped site lacks.
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f, append);
        os.write(text.getBytes("ISO-8859-1"));
        os.close();
    }

    public static void start() throws Exception {
        start(dir.getPath());
    }

    public static void start(String base) throws Exception {
        // init runs on the caller's thread, so its exceptions fail the test; run blocks, so it
        // goes to its own thread, where exceptions are only printed.
        iws.init(new String[] { base });
        new Thread() {
            public void run() {
                try {
                    iws.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @AfterClass
    public static void stop() {
        iws.shutdown(Constants.STOP);
    }

    /** Sends a raw request and reads the answer until the server closes the connection. */
    public static String send(String raw) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        try {
            // After 20 seconds without data, read throws instead of hanging on a connection the
            // server keeps open.
            s.setSoTimeout(20000);
            s.getOutputStream().write(raw.getBytes("ISO-8859-1"));
            s.getOutputStream().flush();
            return read(s.getInputStream());
        } finally {
            s.close();
        }
    }

    public static String get(String path) throws IOException {
        return get(path, "");
    }

    public static String get(String path, String headers) throws IOException {
        // Connection: close makes the server end the stream, which is what read waits for. Extra
        // headers must each end in CRLF, as in get("/a", "Cookie: x=1\r\n").
        return send("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n" + headers + "\r\n");
    }

    public static String post(String path, String type, String body) throws IOException {
        // body.length() counts chars, which equals the byte count because send encodes one byte
        // per char.
        return send("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    public static String status(String response) {
        return response.substring(0, response.indexOf("\r\n"));
    }

    /** The value of a response header, or null. */
    public static String header(String response, String name) {
        // The +2 keeps the last header's CRLF, so every line in head both starts and ends with
        // CRLF. Matching "\r\n"+name anchors at a line start, so "Type" never matches inside
        // "Content-Type". Only the first occurrence is returned, case-insensitively.
        String head = response.substring(0, response.indexOf("\r\n\r\n") + 2);
        int i = head.toLowerCase().indexOf("\r\n" + name.toLowerCase() + ": ");
        if (i == -1)
            return null;
        // This skips the leading CRLF (2), the name and ": " (2). For "Date" that is 8, landing on
        // the value's first char.
        i += name.length() + 4;
        return head.substring(i, head.indexOf("\r\n", i));
    }

    public static String body(String response) {
        // The body is returned exactly as the bytes came, with no decoding of transfer framing.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toString("ISO-8859-1");
    }

    public static String readFile(String path) throws IOException {
        InputStream in = new FileInputStream(new File(dir, path));
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. Its number is kept after the socket is
        // closed.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /**
     * Recurses through directories, creating each target folder before copying its entries byte
     * for byte.
     */
    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++)
                copy(new File(from, names[i]), new File(to, names[i]));
        } else {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            in.close();
            out.close();
        }
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path. Those fall straight to
        // f.delete(), while directories are emptied first so their own delete can succeed.
        File[] files = f.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++)
                delete(files[i]);
        f.delete();
    }
}
