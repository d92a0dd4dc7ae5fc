package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import stec.lang.DString;

/**
Utility class.
*/
public class Utils {
  /**
  Returns an encoded version of the string argument.
  <p>
  This function is similar to encodeURIComponent() in ECMAScript, except that its behavior is to escape characters 
  rather than return an URIError. See {@link Utils#decodeURL(String) decodeURL()} for details of decoding and errors.
  @param text a string.
  @return the encoded version of <code>text</code> or <code>null</code> when <code>text</code> is <code>null</code>. 
  @see Utils#decodeURL(String)
  */
  public final static String encodeURL (String text) {
    if (text == null) return null;
    // Spaces become '+', which decodeURL turns back into spaces.
    return URLEncoder.encode (text);
  }

  /**
  Returns a decoded version of the string argument.
  <p>
  This function is similar to decodeURIComponent() in ECMAScript, except that its behavior is to throw an 
  IllegalArgumentException rather than return an URIError.
  @param text a string.
  @return the decoded version of <code>text</code> or <code>null</code> when <code>text</code> is <code>null</code>. 
  @exception IllegalArgumentException incomplete escape sequences are encountered in <code>text</code>.
  */
  public final static String decodeURL (String text) throws IllegalArgumentException {
    if (text == null) return null;
    StringBuffer sb = new StringBuffer();
    int i = 0;
    sb.ensureCapacity (text.length());
    while (i < text.length()) {
      int scan = i;
      // Plain runs up to the next '+' or '%' are copied in one append rather than char by char.
      while (scan < text.length()) {
        char cur = text.charAt (scan);
        if (cur == '+' || cur == '%') break;
        ++scan;
      }
      if (scan > i) {
        sb.append (text.substring (i, scan));
        i = scan;
      }
      if (i >= text.length()) break;
      char cur = text.charAt (i);
      // '+' decodes to a space, so "a%20b+c" gives "a b c".
      if (cur == '+') {
        sb.append (' ');
        ++i;
      }
      else if (cur == '%') {
        // an escape sequence cut off at the end of the text
        if (i + 3 > text.length()) {
          throw new IllegalArgumentException (
            iws.local_strings.getLocalString ("err.invalid_hex_value", text.substring (i + 1))
          );
        }
        try {
          // Each escape becomes one char whose code is the two hex digits. Multi-byte sequences
          // are not combined into a single character.
          sb.append ((char)Integer.parseInt (text.substring (i + 1, i + 3), 16));
          i += 3;
        }
        catch (NumberFormatException ex) {
          throw new IllegalArgumentException (
            iws.local_strings.getLocalString ("err.invalid_hex_value", text.substring (i + 1, i + 3))
          );
        }
      }
    }

    return sb.toString();
  }

  /**
  Returns an array of cookies parsed from the argument.
  @param text a raw cookie value from the HTTP header.
  @return array of parsed <code>Cookie</code>.
  */
  public final static Cookie[] parseCookieHeader (String text) {
    Vector cookies = new Vector();
    if (text != null) {
      // Items are split on "; " exactly. The name ends at the first '=', so the value may itself
      // contain '='. An item without '=' gets an empty value.
      int items = DString.dcount (text, "; ");
      for (int i = 0; i < items; i++) {
        String line = DString.extract (text, "; ", i);
        String name;
        String value;
        int equal = line.indexOf ('=');
        if (equal == -1) {
          name = line;
          value = "";
        }
        else {
          name = line.substring (0, equal);
          value = line.substring (equal + 1);
        }
        // The servlet Cookie constructor rejects some names with IllegalArgumentException, and
        // that exception propagates from here.
        cookies.addElement (new Cookie (name, value));
      }
    }
    // A null header yields an empty array, never null.
    Cookie[] result = new Cookie[cookies.size()];
    cookies.copyInto (result);
    return result;
  }

  /**
  Returns a raw header encoded version of the given cookie.
  @param cookie a cookie to encode.
  @return a raw header encoded version of <code>cookie</code>.
  */
  public final static String encodeCookie (Cookie cookie) {
    StringBuffer cookieHeader = new StringBuffer (cookie.getName());
    cookieHeader.append ('=');
    // The value is written as given, with no quoting or escaping.
    cookieHeader.append (cookie.getValue());
    if (cookie.getMaxAge() >= 0) {
      DateFormat dh = new SimpleDateFormat ("EEEE, dd-MMM-yyyy HH:mm:ss zz", Locale.US);
      dh.setTimeZone (TimeZone.getTimeZone ("GMT"));
      cookieHeader.append ("; expires=");
      // Casting to long before multiplying keeps large max ages from overflowing int. maxAge 3600
      // puts expires one hour after now. A negative max age writes no expires, which leaves a
      // session cookie.
      cookieHeader.append (dh.format (new Date (System.currentTimeMillis() + (long)cookie.getMaxAge() * Constants.SECOND)));
    }
    if (cookie.getDomain() != null) {
      cookieHeader.append ("; domain=");
      cookieHeader.append (cookie.getDomain());
    }
    if (cookie.getPath() != null) {
      cookieHeader.append ("; path=");
      cookieHeader.append (cookie.getPath());
    }
    if (cookie.getSecure()) {
      cookieHeader.append ("; secure");
    }
    return cookieHeader.toString();
  }

  /**
  Returns a cookie with the specified name in the array.
  <p>
  This method uses a case-insensitive comparison for cookie names.
  @param cookies an array of cookies to search through.
  @param name a name of the cookie to look for.
  @return a cookie with the specified name or <code>null</code> when it is not found.
  @see #extractCookie(Vector,String)
  */
  public static Cookie extractCookie (Cookie[] cookies, String name) {
    if (cookies == null) return null;
    for (int i = 0; i < cookies.length; i++) {
      // The comparison is case-insensitive here, unlike the Vector overload. name must not be
      // null.
      if (name.equalsIgnoreCase (cookies[i].getName())) return cookies[i];
    }
    return null;
  }

  /**
  Returns a cookie with the specified name in the vector.
  <p>
  This method uses a case-sensitive comparison for cookie names.
  @param cookies a vector of cookies to search through.
  @param name a name of the cookie to look for.
  @return a cookie with the specified name or <code>null</code> when it is not found.
  @see #extractCookie(Cookie[],String)
  */
  public static Cookie extractCookie (Vector cookies, String name) {
    if (cookies == null) return null;
    for (int i = 0; i < cookies.size(); i++) {
      Cookie cookie = (Cookie)cookies.elementAt (i);
      // The comparison is case-sensitive, which matches how addCookie replaces entries.
      if (name.equals (cookie.getName())) return cookie;
    }
    return null;
  }

  /**
  Returns the character encoding string in the <code>Content-Type</code> string.
  @param contentType a <code>Content-Type</code> string.
  @param defval a value to use when the <code>Content-Type</code> string does not specify the <code>charset</code>.
  @return the character encoding string in the <code>Content-Type</code> string.
  */
  public final static String parseCharacterEncoding (String contentType, String defval) {
    if (contentType == null) return defval;
    int index = contentType.indexOf ("charset=");
    if (index == -1) return defval;
    // 8 is the length of "charset=". "text/html; charset=UTF-8; x" gives "UTF-8". The match is
    // case-sensitive, and quotes are kept.
    String charset = contentType.substring (index + 8);
    int end = charset.indexOf (';');
    if (end == -1) return charset;
    else return charset.substring (0, end);
  }

  /**
  Returns the transition string to execute for the specified request.
  @param request an HTTP request information.
  @return the transition string to execute for <code>request</code>, or the translated script path when no transition string was specified.
  @exception IOException if an I/O error occurred.
  */
  public static String getArgs (HttpServletRequest request) throws IOException {
    String page = translatePath (request.getServerName(), request.getServletPath());

    String queryStr = request.getQueryString();
    if (queryStr == null) return page;
    int eq = queryStr.indexOf ("=");
    // A query with no '=' is all trail. "a+b" gives page + "+a+b", and decodeURL then turns both
    // '+' into spaces.
    if (eq == -1) {
      StringBuffer result = new StringBuffer (page);
      result.append ('+');
      result.append (queryStr);
      return decodeURL (result.toString());
    }
    // Only a '&' before the first '=' splits the query. "x&y=1" gives page + "+x", while "y=1" has
    // no such '&' and returns just the page.
    int amp = queryStr.substring (0, eq).lastIndexOf ("&");
    if (amp == -1) return page;

    StringBuffer result = new StringBuffer (page);
    result.append ('+');
    result.append (queryStr.substring (0, amp));
    return decodeURL (result.toString());
  }

  /**
  Returns a trail string for the specified request.
  <p>
  A trail string is a raw URL query data without a leading '+' sign. It may include the standard URL query data and any additional
  trail string behind the '+' sign. However, the additional trail string is not a standard URL query data and some servers may not 
  handle such an URL well. Avoid generating such URL if possible.
  @param request an HTTP request information.
  @return the trail string for <code>request</code> or <code>null</code> when no trail string was specified.
  */
  public static String getParameters (HttpServletRequest request) {
    String queryStr = request.getQueryString();
    if (queryStr == null) return null;
    int eq = queryStr.indexOf ("=");
    if (eq == -1) return null;
    // Returns everything after the last '&' that comes before the first '='. "x&y=1&z=2" gives
    // "y=1&z=2".
    int amp = queryStr.substring (0, eq).lastIndexOf ("&");
    if (amp == -1) return queryStr;
    return queryStr.substring (amp + 1);
  }

  /**
  Returns a normalized representation of the specified URI path.
  <p>
  '..' segments remove the preceding segment and segments consisting only of dots are dropped.
  @param uri the URI path.
  @return a normalized path for <code>uri</code>.
  @see Utils#normalizePath(String)
  @see Utils#translatePath(String,String)
  */
  public static final String normalizeURI (String uri) {
    StringBuffer sb = new StringBuffer();
    if (uri.length() == 0) return "/";
    // Both '/' and '\\' split segments, and runs of separators collapse. The output always uses
    // '/'.
    StringTokenizer st = new StringTokenizer (uri, "/\\");
    // A relative URI keeps its first segment without a leading slash, so the result stays relative
    // unless everything is removed.
    if (uri.charAt (0) != '/' && uri.charAt (0) != '\\') {
      if (st.hasMoreTokens()) {
        String item = st.nextToken();
        if (item.equals ("..")) {
          int slash = sb.toString().lastIndexOf ('/');
          if (slash == -1) slash = 0;
          sb.setLength (slash);
        }
        else if (!isDotOnly (item)) sb.append (item);
      }
    }
    while (st.hasMoreTokens()) {
      String item = st.nextToken();
      // '..' cuts back to the last '/'. With no '/' left the buffer empties, so '..' can never
      // climb above the start. "a/./b/../c/" becomes "a/c/".
      if (item.equals ("..")) {
        int slash = sb.toString().lastIndexOf ('/');
        if (slash == -1) slash = 0;
        sb.setLength (slash);
      }
      else if (!isDotOnly (item)) {
        sb.append ('/');
        sb.append (item);
      }
    }
    char lastChar = uri.charAt (uri.length() - 1);
    if (lastChar == '/' || lastChar == '\\') {
        sb.append ('/');
    }
    // When every segment is removed, the result is "/", even for a relative input.
    if (sb.length() == 0) return "/";
    else return sb.toString();
  }

  /**
  Returns a normalized representation of the specified file system path. 
  @param path the file path.
  @return a normalized path for <code>path</code>.
  @exception IOException if an I/O error occurs.
  @see Utils#normalizeURI(String)
  @see Utils#translatePath(String,String) 
  */
  public static final String normalizePath (String path) throws IOException {
    StringBuffer sbPath = new StringBuffer();
    // On backslash-separator systems the drive is split off first and put back in front, so
    // "C:\\a\\..\\b" becomes "C:\\b".
    if (File.separatorChar == '\\') {
      sbPath.append (parseDrive (path));
      path = parsePath (path);
    }
    StringBuffer sb = new StringBuffer();
    if (path.length() > 0) {
      StringTokenizer st = new StringTokenizer (path, "/\\");
      if (path.charAt (0) != '/' && path.charAt (0) != '\\') {
        if (st.hasMoreTokens()) {
          String item = st.nextToken();
          if (item.equals ("..")) {
            // '..' cuts back to the last File.separatorChar, which is the only separator this loop
            // writes.
            int slash = sb.toString().lastIndexOf (File.separatorChar);
            if (slash == -1) slash = 0;
            sb.setLength (slash);
          }
          else if (!isDotOnly (item)) sb.append (item);
        }
      }
      while (st.hasMoreTokens()) {
        String item = st.nextToken();
        if (item.equals ("..")) {
          int slash = sb.toString().lastIndexOf (File.separatorChar);
          if (slash == -1) slash = 0;
          sb.setLength (slash);
        }
        else if (!isDotOnly (item)) {
          sb.append (File.separatorChar);
          sb.append (item);
        }
      }
    }
    if (sb.length() == 0) sbPath.append (File.separatorChar);
    else sbPath.append (sb.toString());
    return sbPath.toString();
  }

  /**
  Translates the specified hostname and URI path into a file path.
  @param hostname the hostname.
  @param uri the URI path.
  @return a file path corresponds to the <code>hostname</code> and <code>uri</code> arguments.
  @exception IOException if an I/O error occurs.
  @see Utils#normalizePath(String)
  */
  protected static String translatePath (String hostname, String uri) throws IOException {
    uri = normalizeURI (uri);
    String aliased = translateAliases (hostname, uri);
    if (aliased != null) {
      // An absolute alias target becomes the result directly. A relative one replaces the URI and
      // is then resolved under the host's root handler.
      if (isAbsolute (aliased)) return getCanonicalPath (normalizeURI (aliased));
      uri = aliased;
    }
    IOHandler root = getRootHandler (hostname);
    IOHandler ioh = IOManager.getHandler (root, uri);
    return ioh.getCanonicalPath();
  }

  /**
  Concatenates the specified paths which are both relative to the same directory.
  <p>
  The paths are joined with <code>File.separatorChar</code>.
  @param base the head of the combined path.
  @param rel the tail of the combined path.
  @return a joined relative path of <code>base</code> and <code>rel</code>.
  @see Utils#concatURIs(String,String)
  */
  public final static String concatPaths (String base, String rel) {
    return joinPaths (base, rel, File.separatorChar);
  }

  /**
  Concatenates the specified URIs which are both relative to the same directory.
  <p>
  The joined path is suitable to be used as UNIX-style URI.
  @param base the head of the combined URI.
  @param rel the tail of the combined URI.
  @return a joined relative URI of <code>base</code> and <code>rel</code>.
  @see Utils#concatPaths(String,String)
  */
  public final static String concatURIs (String base, String rel) {
    return joinPaths (base, rel, '/');
  }

  private final static String joinPaths (String base, String rel, char link) {
    // An empty side returns the other side unchanged, with no separator added.
    if (base.length() == 0) return rel;
    if (rel.length() == 0) return base;
    StringBuffer sb = new StringBuffer (base);
    char sign = rel.charAt (0);
    // Exactly one separator ends up at the join. concatURIs("a/", "/b") and concatURIs("a", "b")
    // both give "a/b". When either side already supplies a separator, that character is kept as
    // is.
    if (base.endsWith ("/") || base.endsWith ("\\")) {
      if (sign == '/' || sign == '\\') sb.append (rel.substring (1));
      else sb.append (rel);
    }
    else {
      if (sign == '/' || sign == '\\') sb.append (rel);
      else {
        sb.append (link);
        sb.append (rel);
      }
    }
    return sb.toString();
  }

  /**
  Returns a handler that provides access to the root directory for the given hostname.
  @param hostname the hostname of the site to access.
  @return a handler for <code>hostname</code>.
  @exception IOException if an I/O error occurs.
  @see stec.iws.IOManager
  */
  public static IOHandler getRootHandler (String hostname) throws IOException {
    // The lookup order is the lowercased host, then the "*" entry, then "./wwwroot". A relative
    // directory is resolved against iws.basedir.
    String dir = (String)iws.hosts.get (hostname.toLowerCase());
    if (dir == null) {
      dir = (String)iws.hosts.get ("*");
      if (dir == null) {
        dir = Constants.DEFAULT_ROOT_DIR;
      }
    }
    IOHandler root;
    if (isAbsolute (dir)) root = IOManager.getHandler (dir);
    else root = IOManager.getHandler (iws.basedir, dir);
    return root;
  }

  /**
  Looks up the alias list and returns a file path corresponding to the path specified.
  <p>
  This function locates the deepest alias pair that matches for <code>uri</code> and whose value starts with 
  <code>file:</code>. A <code>$wwwroot</code> portion of the aliased path is replaced with the root directory of 
  <code>hostname</code>.
  @param hostname the hostname that <code>uri</code> belongs to.
  @param uri the requested URI path.
  @return an aliased file path of <code>uri</code> or <code>null</code> when <code>uri</code> does not have a deep enough 
  alias pair definition.
  @exception IOException if an I/O error occurs.
  @see Utils#normalizeURI(String)
  @see Utils#translatePath(String,String)
  */
  protected static String translateAliases (String hostname, String uri) throws IOException {
    // Walks from the full URI up toward the root, so the deepest alias wins. For "/a/b/c" the keys
    // tried are "/a/b/c", "/a/b/", "/a/b", "/a/", "/a", "/" and "", and then null is returned.
    String position = uri;
    while (true) {
      String aliased;
      Object item = iws.aliases.get (position);
      if (item != null) {
        aliased = (String)item;
        // An entry that does not start with "file:" is passed over, and the search goes on to
        // shallower keys.
        if (aliased.startsWith (Constants.FILE_TYPE)) {
          aliased = aliased.substring (Constants.FILE_TYPE.length());
          String wwwroot = "$wwwroot";
          aliased = DString.change (aliased, wwwroot, getRootHandler (hostname).getCanonicalPath());
          // The unmatched tail is joined after the alias target. An alias "/a/" mapped to
          // "file:/srv/x" turns "/a/b/c" into concatPaths("/srv/x", "b/c").
          return concatPaths (aliased, uri.substring (position.length()));
        }
      }
      if (position.endsWith ("/")) {
        position = position.substring (0, position.length() - 1);
        continue;
      }
      int slash = position.lastIndexOf ('/');
      if (slash == -1) return null;
      position = position.substring (0, slash + 1);
    }
  }

  /**
  Returns the number of milliseconds from the time represented by the date string to <code>Date(0)</code>.
  @param dateStr the date string.
  @return the number of milliseconds from the time represented by <code>dateStr</code> to <code>Date(0)</code> or 
  -1 when <code>dateStr</code> contains an unsupported date format.
  */
  protected static long parseDate (String dateStr) {
    // Three HTTP date forms are tried in turn: RFC 1123, RFC 850 and asctime. The first that
    // parses wins.
    DateFormat sdf = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    try {
      return sdf.parse (dateStr).getTime();
    }
    catch (Exception ex0) {
    }
    sdf = new SimpleDateFormat ("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
    try {
      return sdf.parse (dateStr).getTime();
    }
    catch (Exception ex0) {
    }
    sdf = new SimpleDateFormat ("EEE MMMM d HH:mm:ss yyyy", Locale.US);
    try {
      return sdf.parse (dateStr).getTime();
    }
    catch (Exception ex0) {
    }
    return -1;
  }

  /**
  Reads a complete line from the given stream.
  @param instr an input stream.
  @param buf a buffer to store the read data.
  @param offset the offset into <code>buf</code> where data should be stored.
  @param available the maximum number of bytes to read.
  @return the number of bytes read, or -1 when the end of the stream was reached before any byte was read.
  @exception IOException if an I/O error occurs.
  */
  public static int readLine (InputStream instr, byte[] buf, int offset, int available) throws IOException {
    // A non-positive limit returns 0, not -1, so it cannot be mistaken for end of stream.
    if (available <= 0) return 0;
    int endPos = offset + available;
    if (endPos > buf.length) endPos = buf.length;

    int index = 0;
    // Reads byte by byte, so nothing past the '\n' is taken from the stream. The '\n' is stored
    // and counted. The limit is clipped to the end of buf.
    for (int i = offset; i < endPos; i++) {
      int ch = instr.read();
      if (ch == -1) break;
      ++index;
      buf[i] = (byte)ch;
      if (ch == '\n') break;
    }

    if (index > 0) return index;
    else return -1;
  }

  /**
  Returns an object from the file stored in the given input stream.
  @param istr an input stream.
  @return an instance of <code>String</code> retrieved from <code>istr</code>.
  @exception IOException if an I/O error occurs.
  */
  public static String getItem (InputStream istr) throws IOException {
    byte[] buf = new byte[Constants.BUF_SIZE];
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (true) {
      // Reads to the end of the stream and never closes it. The overloads that open a stream close
      // it in finally.
      int r = istr.read (buf);
      if (r == -1) break;
      bytes.write (buf, 0, r);
    }
    // The bytes are decoded at once with the platform default charset, so no character is split.
    return bytes.toString();
  }

  /**
  Returns an object from the specified file.
  @param infile a file.
  @return an instance of <code>String</code> retrieved from <code>infile</code>.
  @exception IOException if an I/O error occurs.
  */
  public static String getItem (File infile) throws IOException {
    BufferedInputStream fin = new BufferedInputStream (new FileInputStream (infile));
    try {
      return getItem (fin);
    }
    finally {
      fin.close();
    }
  }

  /**
  Returns an object from the specified file handler.
  @param infile a file handler.
  @return an instance of <code>String</code> retrieved from <code>infile</code>.
  @exception IOException if an I/O error occurs.
  */
  public static String getItem (IOHandler infile) throws IOException {
    BufferedInputStream fin = new BufferedInputStream (infile.getInputStream());
    try {
      return getItem (fin);
    }
    finally {
      fin.close();
    }
  }

  /**
  Returns an object readed from the input stream corresponding with the specified file path.
  <p>
  Relative paths are based on the current directory as described in iws.basedir.
  @param filename the file path from which to retrieve the object.
  @return an instance of <code>String</code> retrieved from <code>filename</code>.
  @exception IOException if an I/O error occurs.
  @see Utils#getItem(IOHandler)
  @see iws#basedir
  */
  public static String getItem (String filename) throws IOException {
    IOHandler ioh = IOManager.getHandler (iws.basedir, filename);
    return getItem (ioh);
  }

  /**
  Loads a property file.
  @param inpath the file path from which to load the property.
  @return a property loaded from <code>inpath</code>.
  @exception IOException if an I/O error occurs.
  */
  public static Hashtable load (String inpath) throws IOException {
    return load (inpath, false);
  }

  /**
  Loads a property file.
  <p>
  Keys of the alias and resource files have backslashes turned into slashes. Keys of the hosts file are lowered unless 
  <code>lowerValues</code> is <code>true</code>.
  @param inpath the file path from which to load the property.
  @param lowerValues a switch that keeps the keys of the hosts file unchanged when <code>true</code>.
  @return a property loaded from <code>inpath</code>.
  @exception IOException if an I/O error occurs. A default exception with a specific message will be generated when <code>inpath</code> 
  is not found.
  */
  protected static Hashtable load (String inpath, boolean lowerValues) throws IOException {
    IOHandler ioh = IOManager.getHandler (iws.basedir, inpath);
    if (!ioh.exists()) {
      throw new FileNotFoundException (
        iws.local_strings.getLocalString ("err.file_was_not_found", inpath)
      );
    }
    BufferedInputStream istr = new BufferedInputStream (ioh.getInputStream());
    try {
      Properties props = new Properties();
      props.load (istr);
      Hashtable ret = new Hashtable();
      Enumeration names = props.keys();
      // Keys from the alias and resource files get '/' so they match the '/'-only paths that
      // normalizeURI produces. The file is chosen by its exact inpath string.
      if (Constants.ALIASES_CONFIG_FILE.equals (inpath) || Constants.RESOURCES_CONFIG_FILE.equals (inpath)) {
        while (names.hasMoreElements()) {
          String key = (String)names.nextElement();
          String value = (String)props.get (key);
          ret.put (key.replace ('\\', '/'), value);
        }
      }
      else if (Constants.HOSTS_CONFIG_FILE.equals (inpath) && !lowerValues) {
        while (names.hasMoreElements()) {
          String key = (String)names.nextElement();
          String value = (String)props.get (key);
          ret.put (key.toLowerCase(), value);
        }
      }
      else {
        while (names.hasMoreElements()) {
          String key = (String)names.nextElement();
          ret.put (key, (String)props.get (key));
        }
      }
      return ret;
    }
    finally {
      istr.close();
    }
  }

  /**
  Load environment variable strings from the property file and return them as a string array.
  @return a string array of environment variables.
  @exception Exception if an error occurs.
  */
  protected static String[] loadEnv() throws Exception {
    String inpath = null;
    // Inside the archive the path is fixed. Otherwise it comes from the "env" system property, and
    // when that property is unset or the file is absent the result is empty.
    if (iws.inArchive) {
      inpath = Constants.ENV_CONFIG_FILE;
    } else {
      inpath = System.getProperty ("env");
    }
    if (inpath == null) return new String[0];
    IOHandler ioh = IOManager.getHandler (iws.basedir, inpath);
    if (!ioh.exists()) return new String[0];
    BufferedReader reader = new BufferedReader (new InputStreamReader (ioh.getInputStream()));
    try {
      Vector vector = new Vector();
      String line;
      while ((line = reader.readLine()) != null) {
        // Only lines with '=' after at least one character are kept, and they are kept verbatim.
        if (line.indexOf ('=') > 0) vector.addElement (line);
      }
      String[] ret = new String[vector.size()];
      vector.copyInto (ret);
      return ret;
    }
    finally {
      reader.close();
    }
  }

  /**
  Returns a hashtable of parameters parsed from the argument.
  <p>
  The parameters in the hashtable are mapped by parameter names and their values are of <code>String[]</code> type. 
  @param text the raw parameters string.
  @return lookup table of <code>String[]</code> holding parsed parameter values mapped with parameter names.
  */
  public final static Hashtable decodeParameters (String text) {
    Hashtable result = new Hashtable();
    // Keys and values are not URL-decoded. Items without '=' are dropped. A repeated key grows its
    // array in item order, so "a=1&a=2" maps a to {"1","2"}.
    int items = DString.dcount (text, "&");
    for (int i = 0; i < items; i++) {
      String item = DString.extract (text, "&", i);
      int eq = item.indexOf ('=');
      if (eq != -1) {
        String key = item.substring (0, eq);
        String value = item.substring (eq + 1);
        String[] values = (String[])result.get (key);
        if (values == null) {
          values = new String[]{value};
        }
        else {
          String[] org = values;
          values = new String[org.length + 1];
          System.arraycopy (org, 0, values, 0, org.length);
          values[org.length] = value;
        }
        result.put (key, values);
      }
    }
    return result;
  }

  /**
  Returns a raw parameters string encoded from the given hashtable.
  @param vals the parameters to encode.
  @return raw parameters string encoded from <code>vals</code>.
  */
  public final static String encodeParameters (Hashtable vals) {
    StringBuffer sb = new StringBuffer();
    Enumeration keys = vals.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      // Values must be single Strings, not the String[] that decodeParameters produces. Nothing is
      // encoded, and the order follows Hashtable enumeration.
      String value = (String)vals.get (key);
      sb.append (key);
      sb.append ('=');
      sb.append (value);
      sb.append ('&');
    }
    // Drops the trailing '&'. An empty table gives "".
    if (sb.length() > 0) sb.setLength (sb.length() - 1);
    return sb.toString();
  }

  /**
  Returns <code>true</code> when <code>path</code> is an absolute path.
  @param path a file path.
  @return <code>true</code> when <code>path</code> is absolute and <code>false</code> otherwise.
  */
  protected final static boolean isAbsolute (String path) {
    if (path.length() == 0) return false;
    // A leading slash or backslash counts as absolute on every platform. "C:/x" and "C:\\x" count
    // only on backslash-separator systems.
    if (path.charAt (0) == '/' || path.charAt (0) == '\\') return true;
    if (File.separatorChar == '\\') {
      int colon = path.indexOf (":");
      if (colon != -1) {
        char slash = path.charAt (colon + 1);
        if (slash == '/' || slash == '\\') return true;
      }
    }
    return false;
  }

  /**
  Returns a normalized representation of the specified file path.
  @param path a file path.
  @return a normalized representation of <code>path</code>.
  @exception IOException if an I/O error occurs.
  @see #normalizePath(String)
  */
  protected final static String getCanonicalPath (String path) throws IOException {
    String ret;
    if (isAbsolute (path)) ret = path;
    else {
      String drive = parseDrive (path);
      path = parsePath (path);
      // On systems with '/' as separator the drive is "", so a relative path is based on the
      // canonical current directory.
      ret = new File (drive).getCanonicalPath();
      ret = concatPaths (ret, path);
    }
    // The drive letter is uppercased so the same path always yields the same string.
    if (File.separatorChar == '\\') {
      int colon = ret.indexOf (":");
      if (colon != -1) {
        ret = ret.substring (0, colon).toUpperCase() + ret.substring (colon);
      }
    }
    return normalizePath (ret);
  }

  /**
  Returns a drive portion of the canonicalized file path.
  @param path a file path.
  @return a drive name of <code>path</code> or an empty string when <code>File.separatorChar</code> is not '\\'.
  @exception IOException if an I/O error occurs.
  @see #parsePath(String)
  */
  protected final static String parseDrive (String path) throws IOException {
    if (File.separatorChar == '\\') {
      if (path.length() == 0) return defaultDrive();
      int colon = path.indexOf (":");
      if (colon == -1) return defaultDrive();
      // "C:\\x" gives "C:". A path without ':' falls back to the default drive.
      return path.substring (0, colon + 1);
    }
    else {
      return "";
    }
  }

  // drive of the base directory, or else of the current directory
  private final static String defaultDrive() throws IOException {
    String basedir = iws.basedir;
    int colon = basedir.indexOf (':');
    if (colon == -1) {
      File check = new File (".");
      String cpath = check.getCanonicalPath();
      colon = cpath.indexOf (':');
      if (colon == -1) return "";
      else return cpath.substring (0, colon + 1);
    }
    else {
      return basedir.substring (0, colon + 1);
    }
  }

  /**
  Returns a non-drive portion of the specified file path.
  <p>
  This method interprets any character sequence preceded by a ':' character as a drive name. As of its spec, <code>path</code> should 
  always be a canonical path.
  @param path a file path.
  @return a non-drive part of <code>path</code>.
  @see #parseDrive(String)
  */
  protected final static String parsePath (String path) {
    if (File.separatorChar == '\\') {
      int colon = path.indexOf (":");
      if (colon != -1) return path.substring (colon + 1);
    }
    return path;
  }

  /**
  Returns parameter vals concatenated with each others.
  @param vals the main parameters.
  @param vals2 the parameters to merge into <code>vals</code>.
  @return concatenated parameters with the root specified in <code>vals</code>.
  */
  public final static Hashtable mergeParameters (Hashtable vals, Hashtable vals2) {
    // vals itself is changed. For each key, the values from vals come first, then those from
    // vals2. A key found only in vals2 shares that same array.
    Enumeration enu = vals2.keys();
    while (enu.hasMoreElements()) {
      String key = (String)enu.nextElement();
      String[] values2 = (String[])vals2.get (key);
      String[] values = (String[])vals.get (key);
      if (values == null) {
        values = values2;
      }
      else {
        String[] tmp = values;
        values = new String[tmp.length + values2.length];
        System.arraycopy (tmp, 0, values, 0, tmp.length);
        System.arraycopy (values2, 0, values, tmp.length, values2.length);
      }
      vals.put (key, values);
    }
    return vals;
  }

  /**
  Returns first parameter vals concatenated by second parameter vals without changing them.
  @param vals the first parameters with out being changed.
  @param vals2 the parameters to merge into <code>vals</code> but not chaging too.
  @return concatenated parameters with the root specified in <code>vals</code>.
  */
  public final static Hashtable concatParameters (Hashtable vals, Hashtable vals2) {
    // A shallow clone. New arrays are built wherever both tables share a key, so neither input's
    // arrays are modified.
    Hashtable ret = (Hashtable)vals.clone();
    Enumeration enu = vals2.keys();
    while (enu.hasMoreElements()) {
      String key = (String)enu.nextElement();
      String[] values2 = (String[])vals2.get (key);
      String[] values = (String[])ret.get (key);
      if (values == null) {
        values = values2;
      }
      else {
        String[] tmp = values;
        values = new String[tmp.length + values2.length];
        System.arraycopy (tmp, 0, values, 0, tmp.length);
        System.arraycopy (values2, 0, values, tmp.length, values2.length);
      }
      ret.put (key, values);
    }
    return ret;
  }

  /**
  Adds an HTTP header entry.
  @param headers a table of headers to set the <code>header</code> string in.
  @param key a name of the HTTP header to set.
  @param header an HTTP header string to set.
  @see Response
  */
  protected static void setHeader (Hashtable headers, String key, String header) {
    // Every '\n' becomes a space, so a value cannot start a new header line. A value already
    // stored under key is replaced.
    int eol = header.indexOf ('\n');
    if (eol != -1) {
      char[] hbuf = header.toCharArray();
      hbuf[eol] = ' ';
      while ((eol = header.indexOf ('\n', eol + 1)) != -1) {
        hbuf[eol] = ' ';
      }
      header = new String (hbuf);
    }
    String[] headerArray = new String[]{header};
    headers.put (key, headerArray);
  }

  /**
  Adds a cookie entry.
  @param req a request with the specified cookies.
  @param cookies the cookies to add the <code>header</code> cookies to.
  @param key a name of the HTTP cookie to set.
  @param value a cookie string to set.
  @see Response
  */
  public static void addCookie (RequestHandler req, Vector cookies, String key, String value) {
    Cookie cookie = new Cookie (key, value);
    if (iws.sessionComment != null) cookie.setComment (iws.sessionComment);
    if (iws.sessionDomain != null) cookie.setDomain (iws.sessionDomain);
    if (iws.sessionPath != null) {
      String path;
      // %base_uri% and %request_uri% both expand to the request URI.
      path = DString.replace (iws.sessionPath, "%base_uri%", req.request.getRequestURI());
      path = DString.replace (path, "%request_uri%", req.request.getRequestURI());
      path = DString.replace (path, "%script_name%", req.request.getServletPath());
      path = DString.replace (path, "%servlet_context_path%", req.request.getContextPath());
      cookie.setPath (path);
    }
    cookie.setMaxAge (iws.sessionMaxAge);
    cookie.setSecure (iws.sessionSecure);
    int size = cookies.size();
    int index = 0;
    // visit each original entry once, removing those with the same name
    for (int count = 0; count < size; count++) {
      Cookie org = (Cookie)cookies.elementAt (index);
      if (org.getName().equals (key)) cookies.removeElementAt (index);
      else ++index;
    }

    cookies.addElement (cookie);
  }

  /**
   * Returns true for "", but StringTokenizer never yields empty tokens.
   */
  private final static boolean isDotOnly (String target) {
    char sign;
    int index, size;
    for (index = 0, size = target.length(); index < size; ++index) {
      sign = target.charAt (index);
      if (sign != '.') return false;
    }
    return true;
  }

  /**
  Escapes the '&lt;' and '&gt;' characters in the string as HTML entities.
  @param text a string to convert.
  @return <code>text</code> with '&lt;' and '&gt;' escaped or <code>null</code> when <code>text</code> is <code>null</code>.
  */
  protected final static String filter (String text) {
    if (text == null) return null;
    // Only '<' and '>' are escaped. '&' and quotes pass through unchanged.
    String ret = DString.replace (text, "<", "&lt;");
    ret = DString.replace (ret, ">", "&gt;");
    return ret;
  }
}
