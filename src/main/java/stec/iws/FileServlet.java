/*
 * Serves files and directory listings over HTTP through IOHandler objects obtained from IOManager.
 * init loads the listing templates, reads the cache_size, files and sort parameters, and may build
 * a FileCache and preload files into it. service treats POST like GET and HEAD as headers only,
 * resolves the translated path and applies the If-Modified-Since and If-Unmodified-Since checks.
 * It then redirects to a default page, renders a listing, or calls writeFile. writeFile sends the
 * body, or one byte range of it, from cached bytes, a RandomAccessFile or a stream.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;
import stec.lang.QuickSortStringArray;

public
class FileServlet extends HttpServlet {

  /**
   * Column width passed to DString.pad for the type and length fields of each listing item.
   */
  private static final int ITEM_LIMIT=10;

  /**
   * Placeholder in directoryTemplate where the entries go; the template text before and after it
   * is printed around them.
   */
  private static final String LIST_MARKER = "%list%";

  /**
   * Loaded once in init; each request fills in a new copy, replacing %host%, %uri%, %parent% and
   * %date%.
   */
  private String directoryTemplate;

  /**
   * Template for one listing entry, with %date%, %time%, %type%, %length%, %link% and %name%
   * filled in per entry.
   */
  private String itemTemplate;

  /**
   * Stays null when cache_size is zero or negative; every use checks for null first.
   */
  private FileCache fileCache = null;

  /**
   * True unless the sort init parameter is present and is not "y".
   */
  private boolean sortListing = true;

  public void init(ServletConfig config)
   throws ServletException
  {
    // Lets the base class keep the config, so getServletConfig works later.
    super.init(config);

    try {
      directoryTemplate = Utils.getItem(Constants.DIRECTORY_TEMPLATE);

      itemTemplate = Utils.getItem(Constants.DIRECTORY_ITEM_TEMPLATE);

      /*
       * Create a cache
       */
      int cacheSize = Constants.DEFAULT_FILE_CACHE_SIZE; // in Meg
      // Value in megabytes; absent or blank keeps the default. A non-numeric value throws
      // IllegalArgumentException, which the IOException handler below does not catch.
      String str = config.getInitParameter("cache_size");
      if (str != null) {
        str = str.trim();
        if (str.length() > 0) {
          try {
            cacheSize = Integer.parseInt(str);
          }
          catch (NumberFormatException exc) {
            throw new IllegalArgumentException(
              iws.local_strings.getLocalString("err.must_be_numeric", "cache_size",
                                                  str)
                                              );
          }
        }
      }

      if (cacheSize > 0) {
        // For example, cache_size=4 gives a limit of 4 * Constants.MB.
        fileCache = new FileCache(cacheSize * Constants.MB);


        /*
         * Preload some files
         */
        str = config.getInitParameter("files");
        if (str != null) {
          str = str.trim();
          if (str.length() > 0) {
            // The files parameter is a comma-separated list; each name is trimmed, resolved and
            // fetched once through fileCache.get, and the returned contents are discarded.
            int count = DString.dcount(str, ",");
            for (int ic = 0; ic < count; ic++) {
              String name = DString.extract(str, ",", ic).trim();
              IOHandler handler = IOManager.getHandler(name);
              fileCache.get(handler);
            }
          }
        }
      }

      /*
       * Sort directory listing?
       */
      str = config.getInitParameter("sort");
      if (str != null) {
        // Any other value, even an empty one, turns sorting off (case is ignored).
        if (str.equalsIgnoreCase("y")) {
          sortListing = true;
        }
        else {
          sortListing = false;
        }
      }

    }
    catch (IOException exc) {
      // Failures in template loading or preloading surface as a ServletException that carries only
      // the message.
      throw new ServletException(exc.getMessage());
    }
  }

  public void service(HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
    boolean headOnly = false;
    String method = request.getMethod();
    // Every method except GET, POST and HEAD gets 405 before any file access.
    if (method.equals("GET") || method.equals("POST")) {
      headOnly = false;
    }
    else if (method.equals("HEAD")) {
      headOnly = true;
    }
    else {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }

    String absPath = request.getPathTranslated();
    // With no translated path, the server root for the requested host is used.
    if (absPath == null) {
      absPath = Utils.translatePath(request.getServerName(), "/");
    }

    IOHandler handler = IOManager.getHandler(absPath);

    if (!handler.exists()) {
      if (fileCache != null) {
        // A missing file is also evicted from the cache, so stale bytes are not served once it is
        // gone.
        fileCache.remove(handler);
      }
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    /*
     * Is this a conditional request?
     */

    boolean notModified = false;

    /*
     * If-Modified-Since
     */
    String cmp = request.getHeader("If-Modified-Since");
    if (cmp != null) {
      // If the file is not newer, the rest runs as headers only and the status becomes 304 at the
      // end.
      long cmpTime = Utils.parseDate(cmp);
      // HTTP dates have whole seconds, so the file's time is compared in seconds too
      if (handler.lastModified() / Constants.SECOND <= cmpTime / Constants.SECOND) {
        headOnly = true;
        notModified = true;
      }
    }

    /*
     * If-Unmodified-Since
     */
    cmp = request.getHeader("If-Unmodified-Since");
    if (cmp != null) {
      long cmpTime = Utils.parseDate(cmp);
      // A file newer than the header date gets 412 with no body.
      if (handler.lastModified() / Constants.SECOND > cmpTime / Constants.SECOND) {
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
        return;
      }
    }

    if (handler.isDirectory()) {
      /*
       * See if there is a default page to display
       */
      if (iws.default_pages != null) {
        // Default pages are tried in iws.default_pages order; the first existing non-directory
        // wins.
        for (int ii = 0; ii < iws.default_pages.length; ii++) {
          IOHandler file = IOManager.getHandler(handler,
                                                  iws.default_pages[ii]);
          if (file.exists() && (!file.isDirectory())) {
            String uri = request.getRequestURI(); // get the full path
            // The query string is stripped and the page name joined with exactly one slash; for
            // example, "/docs?x=1" with index.html becomes "/docs/index.html".
            int qidx = uri.indexOf('?');
            if (qidx != -1) {
              uri = uri.substring(0, qidx);
            }
            uri = Utils.normalizeURI(uri);
            if (uri.endsWith("/")) {
              uri = uri + iws.default_pages[ii];
            }
            else {
              uri = uri + "/" + iws.default_pages[ii];
            }
            response.sendRedirect(uri);
            return;
          }
        }
      }
      // Listings are shown only when iws.displayDirectory is set; otherwise the result is 403.
      if (iws.displayDirectory) {
        writeDirectoryListing(request, response, handler, headOnly);
      }
      else {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    }
    else {
      writeFile(request, response, handler, headOnly);
    }

    if (notModified) {
      // The handlers above set 200 and headers; here the status becomes 304 and Content-Length is
      // removed through the Response class's headers map, so the cast requires that response type.
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      ((Response)response).headers.remove("Content-Length");
    }
  }

  /**
   * Sets the headers, stops there for headers-only requests, then sends either the whole entity or
   * one byte range.
   */
  private void writeFile(HttpServletRequest request,
                         HttpServletResponse response,
                               IOHandler file,
                               boolean headOnly
                        )
  throws IOException
  {
    int chunkSize = Constants.BUF_SIZE; // 8k chunks

    response.setStatus(HttpServletResponse.SC_OK);
    String path = file.getCanonicalPath();
    response.setContentType(iws.getMimeType(path));
    response.setDateHeader("Date", System.currentTimeMillis());
    response.setDateHeader("Last-Modified", file.lastModified());
    response.setHeader("Accept-Ranges", "bytes");
    // Built from the canonical path's hash and the modification time in hex, so touching the file
    // changes it; If-Range is compared with this exact quoted string.
    String localEntityTag = "\"" + Integer.toHexString(path.hashCode()) + "-"
                            + Long.toHexString(file.lastModified()) + "\"";
    response.setHeader("ETag", localEntityTag);

    // Headers-only replies set no Content-Length here.
    if (headOnly) {
      return;
    }

    boolean partialContents = false;
    long start = 0;
    long end = file.length() - 1;

    /*
     * Will we support partial requests?
     */
    boolean partialsAllowed = true;
    String ifRangeString = request.getHeader("If-Range");
    // If-Range equal to the ETag allows ranges; any other value is read as a date. A file modified
    // after it, or an unparsable value, disables ranges and the full body is sent.
    if (ifRangeString != null && !ifRangeString.equals(localEntityTag)) {
      try {
        long ifRange = Utils.parseDate(ifRangeString);
        /*
         * Server's entity must be older to allow a partial request
         */
        if (file.lastModified() > ifRange) {
          partialsAllowed = false;
        }
      }
      catch (Exception exc) {
        partialsAllowed = false;
      }
    }
    if (partialsAllowed) {
      // Only a single "bytes=first-last" range is honoured; other units, several ranges or a
      // malformed header fall through to a full 200 reply.
      String byteRange = request.getHeader("Range");
      if (byteRange != null) {
        int pidx = byteRange.indexOf('=');
        if (pidx != -1) {
          String unit = byteRange.substring(0, pidx).trim();
          byteRange = byteRange.substring(pidx + 1);
          if (unit.equalsIgnoreCase("bytes")) {
            if (byteRange.indexOf(',') == -1) { // one range only
              pidx = byteRange.indexOf('-'); // matches on negative numbers too
              if (pidx != -1) {
                String firstText = byteRange.substring(0, pidx).trim();
                String lastText = byteRange.substring(pidx + 1).trim();

                // -1 marks a missing first number; a missing last number means the final byte.
                long first = -1;
                try {
                  first = Long.parseLong(firstText);
                }
                catch (NumberFormatException exc) {
                }

                long last = file.length() - 1;
                try {
                  last = Long.parseLong(lastText);
                }
                catch (NumberFormatException exc) {
                }

                // Suffix form: "bytes=-500" on a 2000-byte file gives first 1500 and last 1999. A
                // suffix longer than the file starts at 0.
                if (first == -1) { // number of last bytes
                  first = Math.max(file.length() - last, 0);
                  last = file.length()-1;
                }
                // "bytes=100-5000" on a 2000-byte file becomes 100-1999.
                if (last > file.length() - 1) {
                  last = file.length() - 1;
                }

                // A reversed range is ignored and the whole file is sent.
                if (last >= first) {
                  partialContents = true;
                  start = first;
                  end = last;
                }
              }
            }
          }
        }
      }
    }

    OutputStream out = response.getOutputStream();

    byte[] contents = null;
    if (fileCache != null) {
      // Cached bytes are used when present; null means the cache is off or holds no copy.
      contents = fileCache.get(file);
    }

    if (contents == null) {
      byte[] buf = new byte[chunkSize];
      if (partialContents) {
        // File-backed handlers seek straight to the start; other handlers skip through a stream.
        if (file instanceof FileIOHandler) {
          // For 100-1999 of 2000 bytes: Content-Range "bytes 100-1999/2000" and length 1900.
          long partialSize = end - start + 1;
          StringBuffer crbuf = new StringBuffer();
          crbuf.append("bytes ");
          crbuf.append(start);
          crbuf.append("-");
          crbuf.append(end);
          crbuf.append("/");
          crbuf.append(file.length());
          response.setHeader("Content-Range", crbuf.toString());
          response.setContentLength((int)partialSize);
          response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

          RandomAccessFile raf = new RandomAccessFile(((FileIOHandler)file).file,
                                                                    "r");
          try {
            raf.seek(start);

            // Sends k whole chunks, then the remainder; 20000 bytes in 8192-byte chunks gives k=2
            // and a remainder of 3616.
            int k = (int)(partialSize / (long)chunkSize);
            for (int ii = 0; ii < k; ii++) {
              out.write(buf, 0, raf.read(buf));
            }
            int remaining = (int)(partialSize - ((long)k)*chunkSize);
            if (remaining > 0) {
              out.write(buf, 0, raf.read(buf, 0, remaining));
            }
          }
          finally {
            raf.close();
          }
        }
        else {
          BufferedInputStream in = new BufferedInputStream(file.getInputStream());
          try {
            if (start > 0) {
              // Streams cannot seek, so the leading bytes are skipped.
              in.skip(start);
            }

            int partialSize = (int) (end - start + 1);
            StringBuffer crbuf = new StringBuffer();
            crbuf.append("bytes ");
            crbuf.append(start);
            crbuf.append("-");
            crbuf.append(end);
            crbuf.append("/");
            crbuf.append(file.length());
            response.setHeader("Content-Range", crbuf.toString());
            response.setContentLength(partialSize);
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

            int k = partialSize / chunkSize;
            int size = 0;
            int remaining = 0;
            for (int ii = 0; ii < k; ii++) {
              remaining = chunkSize;
              // A read may return fewer bytes than asked, so each chunk is read repeatedly until
              // it is complete or the stream ends.
              while (true) {
                size = in.read(buf, 0, remaining);
                if (size != -1) {
                  out.write(buf, 0, size);
                }
                else {
                  break;
                }
                remaining -= size;
                if (remaining <= 0) {
                  break;
                }
              }
            }

            // The tail is read the same way; a zero remainder reads nothing and leaves the loop.
            remaining = partialSize - (k * chunkSize);
            while (true) {
              size = in.read(buf, 0, remaining);
              if (size != -1) {
                out.write(buf, 0, size);
              }
              else {
                break;
              }
              remaining -= size;
              if (remaining <= 0) {
                break;
              }
            }
          }
          finally {
            in.close();
          }
        }
      }
      else {
        // Whole-file reply: the length is cast to int and the stream is copied until end of file.
        response.setContentLength((int)file.length());
        BufferedInputStream in = new BufferedInputStream(file.getInputStream());
        try {
          int size = 0;
          while ((size = in.read(buf)) != -1) {
            out.write(buf, 0, size);
          }
        }
        finally {
          in.close();
        }
      }
    }
    else {
      if (partialContents) {
        // For cached bytes the range indexes the array directly, and the total in Content-Range is
        // the cached length.
        int partialSize = (int) (end - start + 1);
        StringBuffer crbuf = new StringBuffer();
        crbuf.append("bytes ");
        crbuf.append(start);
        crbuf.append("-");
        crbuf.append(end);
        crbuf.append("/");
        crbuf.append(contents.length);
        response.setHeader("Content-Range", crbuf.toString());
        response.setContentLength(partialSize);
        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

        int k = (int)(partialSize / (long)chunkSize);
        for (int ii = 0; ii < k; ii++) {
          // Chunk ii starts at start + ii * chunkSize within the cached array.
          out.write(contents, (int)(ii*chunkSize + start), chunkSize);
        }
        int remaining = (int)(partialSize - ((long)k)*chunkSize);
        if (remaining > 0) {
          out.write(contents, (int)(((long)k)*chunkSize + start), remaining);
        }
      }
      else {
        response.setContentLength(contents.length);

        int k = (int)(contents.length / (long)chunkSize);
        for (int ii = 0; ii < k; ii++) {
          out.write(contents, ii*chunkSize, chunkSize);
        }
        int remaining = (int)(contents.length - ((long)k)*chunkSize);
        if (remaining > 0) {
          out.write(contents, (int)(((long)k)*chunkSize), remaining);
        }
      }
    }

    // Pushes any buffered body bytes to the client before returning.
    out.flush();
  }

  /**
   * Fills directoryTemplate and prints one itemTemplate per entry at the list marker; headers-only
   * requests stop after the headers.
   */
  private void writeDirectoryListing(HttpServletRequest request,
                                     HttpServletResponse response,
                                           IOHandler dir,
                                           boolean headOnly
                                    )
  throws IOException
  {
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html");
    response.setDateHeader("Date", System.currentTimeMillis());
    response.setDateHeader("Last-Modified", dir.lastModified());

    if (headOnly) {
      return;
    }

    String uri = request.getRequestURI(); // get the full path
    int qidx = uri.indexOf('?');
    if (qidx != -1) {
      uri = uri.substring(0, qidx);
    }
    // The URI is decoded and normalized, and any trailing slash dropped, so "/docs/img/" gives uri
    // "/docs/img" and parent "/docs", while "/docs" gives parent "/".
    uri = Utils.decodeURL(uri);
    uri = Utils.normalizeURI(uri);
    if (uri.endsWith("/")) {
      uri = uri.substring(0, uri.length()-1);
    }

    String parent;
    int pidx = uri.lastIndexOf('/');
    if ((pidx == -1) || (pidx == 0)) {
      parent = "/";
    }
    else {
      parent = uri.substring(0, pidx);
    }

    String page = new String(directoryTemplate);
    // Host, URI and parent are HTML-escaped before insertion; the date is inserted as is.
    page = DString.replace(page, "%host%", htmlEncode(request.getServerName()));
    page = DString.replace(page, "%uri%", htmlEncode(uri));
    page = DString.replace(page, "%parent%", htmlEncode(parent));
    page = DString.replace(page, "%date%", new Date().toString());

    ServletOutputStream out = response.getOutputStream();

    int idx = page.indexOf(LIST_MARKER);
    // A template without the marker is printed whole, with no entries.
    if (idx == -1) {
      out.print(page);
      return;
    }

    out.print(page.substring(0, idx));

    // A null list prints only the text around the marker.
    String list[] = dir.list();
    if (list != null) {
      if (sortListing) {
        list = new QuickSortStringArray().sortIgnoreCase(list);
      }

      // One formatter per request, switched between a date pattern and a time pattern for every
      // entry.
      SimpleDateFormat sdfDateTime = (SimpleDateFormat)DateFormat.getDateTimeInstance(
                                                    DateFormat.LONG,
                                                    DateFormat.LONG,
                                                    Locale.US
                                                                                     );
      for (int ii = 0; ii < list.length; ii++) {
        String item = new String(itemTemplate);

        IOHandler file = IOManager.getHandler(dir, list[ii]);

        // The link is built from the decoded URI and escaped when inserted below.
        String link = Utils.concatURIs(uri, list[ii]);

        Date fileDate = new Date(file.lastModified());
        sdfDateTime.applyPattern("MM/dd/yyyy");
        item = DString.replace(item, "%date%", sdfDateTime.format(fileDate));
        sdfDateTime.applyPattern("HH:mm:ss");
        item = DString.replace(item, "%time%", sdfDateTime.format(fileDate));

        // Directories show a padded "Directory" and no length; files show no type and their padded
        // size.
        if (file.isDirectory()) {
          item = DString.replace(item, "%type%", DString.pad("Directory", " ", ITEM_LIMIT, 'R'));
          item = DString.replace(item, "%length%", "");

        }
        else {
          item = DString.replace(item, "%type%", "");
          item = DString.replace(item, "%length%",
                                  DString.pad(String.valueOf(file.length()),
                                                " ", ITEM_LIMIT, 'R'));
        }

        item = DString.replace(item, "%link%", htmlEncode(link));
        item = DString.replace(item, "%name%", htmlEncode(list[ii]));
        out.print(item);
      }
    }

    // Skips past the marker so the rest of the template follows the entries.
    idx += LIST_MARKER.length();
    out.print(page.substring(idx));
  }

  /**
   * Escapes the five HTML-significant characters and copies the rest; null becomes an empty
   * string.
   */
  private static String htmlEncode(String s)
  {
    if (s == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int ii = 0; ii < s.length(); ii++) {
      char c = s.charAt(ii);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getServletInfo()
  {
    StringBuffer sb = new StringBuffer();
    // The server version, then a newline, then the servlet's name.
    sb.append(iws.getServerVersion());
    sb.append("\nFileServlet");
    return sb.toString();
  }

}
