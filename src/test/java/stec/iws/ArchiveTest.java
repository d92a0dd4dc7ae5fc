/*
 * Builds a zip of a generated site and starts the server on it. It checks that files, content
 * types, the root redirect, directory listings and 404s all come from the archive, and that the
 * temp folder is created next to the zip.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Started with a .zip holding config/, html/ and wwwroot/, the server reads them from the
 * archive and keeps its work folders beside it.
 */
public class ArchiveTest extends TestServer {

    @Test
    public void servesASiteFromAZip() throws Exception {
        site("archive");
        write("wwwroot/docs/d.txt", "from the zip", false);
        // The zip lives outside the site folder so that add does not pack the zip into itself.
        File zip = new File(dir.getParentFile(), "archive-site/site.zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Entry names are relative to the site folder, so the archive root holds config/, html/
        // and wwwroot/.
        add(out, dir, "");
        out.close();

        start(zip.getPath());
        try {
            assertEquals("from the zip", body(get("/docs/d.txt")));
            assertEquals("text/plain", header(get("/docs/d.txt"), "Content-Type"));
            // The root answers with a redirect whose Location is /index.html.
            assertEquals("/index.html", header(get("/"), "Location"));
            assertTrue(body(get("/docs/")).indexOf(">d.txt</a>") != -1);
            assertEquals("HTTP/1.1 404 Not Found", status(get("/docs/none.txt")));
            assertTrue(new File(zip.getParentFile(), "temp").isDirectory());
        } finally {
            stop();
        }
    }

    /**
     * Walks a folder recursively. Each directory gets its own entry ending in a slash, and its
     * children take that name as prefix, giving names such as wwwroot/docs/d.txt.
     */
    private static void add(ZipOutputStream out, File folder, String prefix) throws Exception {
        String[] names = folder.list();
        for (int i = 0; i < names.length; i++) {
            File f = new File(folder, names[i]);
            if (f.isDirectory()) {
                out.putNextEntry(new ZipEntry(prefix + names[i] + "/"));
                add(out, f, prefix + names[i] + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + names[i]));
                InputStream in = new FileInputStream(f);
                out.write(read(in).getBytes("ISO-8859-1"));
                in.close();
            }
        }
    }
}
