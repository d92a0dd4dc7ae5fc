/*
 * Reads one entry of a ZIP archive through the IOHandler interface. Every constructor ends in
 * open(), which strips leading "/", "./" and "../" from the path, opens the ZipFile and looks up
 * the entry, retrying with a trailing "/" to reach directory entries. The query methods treat an
 * empty path as the archive root, which exists and counts as a directory, and treat a null entry
 * as missing. The ZipFile stays open until destroy() closes it.
 */
package stec.iws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>ArchiveIOHandler.java - This handles IO to archive files.</p>
 */

public class ArchiveIOHandler implements IOHandler {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    /**
     * Stays null when neither the path nor the path plus "/" names an entry, and each query checks
     * this first.
     */
    private ZipFile zipFile = null;
    private ZipEntry zipEntry = null;

    protected String archive;
    protected String path;
    protected boolean isAbsolute;

    /**
     * Uses iws.basedir as the archive in every case. An absolute p whose canonical form starts
     * with basedir has that prefix cut off; for example, basedir "/w/a.zip" and p
     * "/w/a.zip/x.html" give the entry path "/x.html".
     */
    public ArchiveIOHandler(String p) throws IOException {
	if (Utils.isAbsolute(p)) {
	    String cp = Utils.getCanonicalPath(p);
	    if (cp.startsWith(iws.basedir)) {
		String fname = cp.substring(iws.basedir.length());
		open(iws.basedir, fname);
	    }
	    else {
		open(iws.basedir, p);
            }
	}
	else {
	    open(iws.basedir, p);
	}
    }

    public ArchiveIOHandler(String a, String p) throws IOException {
	a = Utils.getCanonicalPath(a);
	open(a, p);
    }

    /**
     * The other handler must be an ArchiveIOHandler, or the cast throws. The new path is joined
     * onto that handler's path inside the same archive.
     */
    public ArchiveIOHandler(IOHandler a, String p) throws IOException {
	p = Utils.concatPaths(((ArchiveIOHandler)a).path, p);
	open(((ArchiveIOHandler)a).archive, p);
    }

    private void open(String a, String p) throws IOException {
	archive = a;
	p = p.replace('\\', '/');

	// Decided before stripping, so an empty path or one starting with "/" counts as absolute.
	if (p.length() == 0) {
	    isAbsolute = true;
	}
	else {
	    char c = p.charAt(0);
	    if (c == '/') {
		isAbsolute = true;
	    }
	    else {
		isAbsolute = false;
	    }
	}

	// strip leading "/", "./" and "../" components
	boolean working;
	// Repeats until no prefix is left: "/./../a/b" loses "/", then "./", then "../", giving "a/b".
	// A "../" later in the path is kept.
	do {
	    if (p.length() == 0) {
		working = false;
	    }
	    else {
		char c = p.charAt(0);
		if (c == '/') {
		    p = p.substring(1);
		    working = true;
		}
		else if (p.startsWith("./")) {
		    p = p.substring(2);
		    working = true;
		}
		else if (p.startsWith("../")) {
		    p = p.substring(3);
		    working = true;
		}
		else {
		    working = false;
		}
	    }
	}
	while (working);
	path = p;

	File file = new File(archive);
	zipFile = new ZipFile(file);
	zipEntry = zipFile.getEntry(p);
	// Directory entries end in "/", so a lookup of "docs" is retried as "docs/".
	if (zipEntry == null) {
	    zipEntry = zipFile.getEntry(p + "/");
	    if (zipEntry != null) {
		path += "/";
            }
        }
	else if (((zipEntry.getSize() == 0) && !p.endsWith("/"))) {
	    // A zero-size entry without a trailing "/" gives way to a "p/" directory entry when one
	    // exists, and path then gains the slash.
	    ZipEntry tmp = zipFile.getEntry(p + "/");
	    if (tmp != null) {
		zipEntry = tmp;
		path += "/";
            }
	}
    }

    public InputStream getInputStream() throws IOException {
	if (zipEntry == null) {
	    throw new FileNotFoundException();
        }
	else {
	    return zipFile.getInputStream(zipEntry);
        }
    }

    public String getItem() throws IOException {
	if (zipEntry == null) {
	    return null;
        }
	else {
	    return Utils.getItem(getInputStream());
        }
    }

    public long lastModified() {
	if (path.length() == 0) {
	    File f = new File(archive);
	    return f.lastModified();
        }
	else if (zipEntry == null) {
	    return -1;
        }
	else {
	    return zipEntry.getTime();
        }
    }

    public long length() {
	if (path.length() == 0) {
	    return 0;
        }
	else if (zipEntry == null) {
	    return -1;
        }
	else {
	    return zipEntry.getSize();
        }
    }

    public boolean exists() {
	if (path.length() == 0) {
	    return true;
        }
	else if (zipEntry == null) {
	    return false;
        }
	else {
	    return true;
        }
    }

    /**
     * Returns direct children through a case-insensitive prefix scan of every entry name. A
     * remainder with no "/" is a file, and one with only a trailing "/" is a subdirectory,
     * returned without the slash. With path "docs/", the entry "docs/img/" gives "img", while
     * "docs/img/a.png" is skipped.
     */
    public String[] list() {
	Vector paths = new Vector();
	String pathl = path.toLowerCase();

	for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
	    String p = ((ZipEntry)e.nextElement()).getName();
	    String pl = p.toLowerCase();

	    if (pl.startsWith(pathl) && (pl.length() > pathl.length())) {
		p = p.substring(pathl.length());
		int slash = p.indexOf('/');
		if (slash == -1) {
		    paths.addElement(p);
                }
		else if (slash == (p.length() - 1)) {
		    paths.addElement(p.substring(0, slash));
                }
            }
        }

	String result[] = new String[paths.size()];
	paths.copyInto(result);
	return result;
    }

    public String getCanonicalPath() throws IOException {
	if (zipEntry == null) {
	    return Utils.normalizePath(Utils.concatPaths(archive, path));
        }
	else {
	    return Utils.normalizePath(
                Utils.concatPaths(archive, zipEntry.getName())
            );
        }
    }

    public boolean isDirectory() {
	if (path.length() == 0) {
	    return true;
        }
	else if (zipEntry == null) {
	    return false;
        }
	else {
	    return zipEntry.isDirectory();
        }
    }

    public boolean isFile() {
	if (zipEntry == null) {
	    return false;
        }
	else {
	    return !zipEntry.isDirectory();
        }
    }

    /**
     * Close errors are ignored, and nulling zipFile makes repeat calls do nothing.
     */
    public synchronized void destroy() {
	if (zipFile != null) {
	    try {
		zipFile.close();
            }
	    catch (Exception e) { }
	    zipFile = null;
        }
    }

    public boolean isAbsolute() {
	return isAbsolute;
    }
}
