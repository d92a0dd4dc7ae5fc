package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import stec.lang.DString;

/**
 * <b>Request</b> implements the <code>javax.servlet.http.HttpServletRequest</code> interface.
 */
public class Request implements HttpServletRequest
{
  /** Content for AUTH_TYPE. */
  protected String auth_type;

  /** Content for AUTH_USER. */
  protected String auth_user;

  /** Content for AUTH_PASSWORD. */
  protected String auth_password;

  /** Content for LOCATION. */
  protected String location;

  /** Content for SERVER_SOFTWARE. */
  protected String server_software;

  /** Content for REMOTE_HOST. */
  protected String remote_host;

  /** Content for REMOTE_ADDR. */
  protected String remote_addr;

  /** Content for SERVER_NAME. */
  protected String server_name;

  /** Content for SERVER_PORT. */
  protected int server_port;

  /** Content for REQUEST_METHOD. */
  protected String request_method;

  /** Raw request URI. */
  protected String raw_request_uri;

  /** Request URI without the query string. */
  protected String request_uri;

  /** Content for QUERY_STRING. */
  protected String query_string;

  /** Content for SCRIPT_PATH. */
  protected String script_name;

  /** Protocol version string. */
  protected String server_protocol;

  /** Local address. */
  protected String local_addr;

  /** Content for PATH_INFO. Set by RequestDispatcherImpl. */
  protected String path_info;

  /** Attributes. */
  protected Hashtable attributes = new Hashtable();

  /** Headers. */
  protected Hashtable headers = new Hashtable();

  /** Parameters. */
  protected Hashtable params = null;

  /** Indicates if the request body has already been claimed by getInputStream(), getReader() or parameter parsing. */
  private boolean inputStarted = false;

  /** List of cookies. */
  protected Cookie[] cookies = null;

  /** InputStream for POST data. */
  protected RequestInputStream requestInputStream;

  /** Servlet Reader. */
  protected BufferedReader servletReader = null;

  /** Indicates where the session id came from: none, url parameter, or cookie. */
  protected int sessionSource = Constants.SESSION_SOURCE_UNKNOWN;

  /** Session object. */
  protected Session session = null;

  /** A value indicating which method for reading input has already been used. */
  protected int whichInputStream = NONE;

  /** Never called any of the input methods. */
  protected static final int NONE = 0;

  /** getReader() method has been used. */
  protected static final int SERVLET_READER = 1;

  /** getInputStream() method has been used. */
  protected static final int SERVLET_INPUT_STREAM = 2;

  /** The request handler that contains this object. */
  protected RequestHandler handler;

  /**
   * One RequestInputStream is created per Request object; init only rebinds it to a socket stream.
   */
  protected Request (RequestHandler rh)
  {
    handler = rh;
    requestInputStream = new RequestInputStream (this);
  }

  protected void init (Socket s) throws Exception
  {
    requestInputStream._init (new BufferedInputStream (s.getInputStream()));
  } // init

  /**
   * Initialise and process request.
   *
   * @return      1 for success (the response is ready for calling servlet engine),
   *             0 for no request (a request was not sent),
   *             -1 if the connection ended while reading the headers or the
   *             server is shutting down.
   *
   * @exception Exception there was an error in the request.
   */
  protected int getRequest() throws Exception
  {
    String line = null;

    // Get request line
    try
    {
      // An IOException on the request line is reported as "no request" (0), not as an error,
      // unless the line was too long: then the 414 already set is thrown on to be answered.
      line = requestInputStream._readHeader (true);
    }
    catch (IOException io_e)
    {
      if (handler.response.iStatus == HttpServletResponse.SC_REQUEST_URI_TOO_LONG)
      {
        throw (io_e);
      }

      return (0);
    }

    if (line == null)   // Wasn't a request sent

    {
      return (0);
    }

    // A blank request line is not skipped and retried; it ends this call with 0.
    if (line.length() == 0)   // Ignore possible blank line

    {
      return (0);     // Wasn't a request sent
    }

    // The method runs up to the first space and the protocol starts after the last space, so the
    // URI may contain spaces: "GET /a b HTTP/1.1" gives URI "/a b".
    int i = line.indexOf (' ');

    if (i == -1)
    {
      throw (new Exception (iws.local_strings.getLocalString (
          "err.invalid_request", line)));
    }

    request_method = line.substring (0, i);

    int j = line.lastIndexOf (' ');

    if (j == -1)
    {
      throw (new Exception (iws.local_strings.getLocalString (
          "err.invalid_request", line)));
    }

    // Only one space, as in "GET /", means there is no protocol, and the line is rejected.
    if (i == j)
    {
      throw (new Exception (iws.local_strings.getLocalString (
          "err.invalid_request", line)));
    }

    raw_request_uri = line.substring (i + 1, j);

    // The split is at the first '?': "/p/q?x=1&y=2" gives request_uri "/p/q" and query_string
    // "x=1&y=2". query_string stays null without a '?' and is empty when the URI ends in '?'.
    int x = raw_request_uri.indexOf ('?');

    if (x == -1)
    {
      request_uri = raw_request_uri;
    }
    else
    {
      query_string = raw_request_uri.substring (x + 1);
      request_uri = raw_request_uri.substring (0, x);
    }

    // request_uri keeps the raw, encoded form for getRequestURI. script_name is normalized first
    // and then decoded.
    script_name = Utils.decodeURL (Utils.normalizeURI (request_uri));
    server_protocol = line.substring (j + 1);

    // Get headers
    int header_count = 1;       // Count the request line too!

    while (true)
    {
      // Shutdown is checked before every header line, so a slow client cannot hold the loop past
      // shutdown.
      if (iws.shutdown)
      {
        return (-1);
      }

      line = requestInputStream._readHeader (false);

      // End of stream inside the headers gives -1, unlike end of stream before the request line,
      // which gives 0.
      if (line == null)         // End of stream

      {
        return (-1);
      }

      if (line.length() == 0)         // Newline after headers

      {
        break;
      }

      // Check if we have exceeded the max request header count
      if (iws.max_request_header_count != -1)
      {
        // The count starts at 1 for the request line and includes lines without a colon, but not
        // the blank terminator. With a limit of 3, the third header makes it 4 and fails. No
        // counting happens when the limit is -1.
        header_count++;

        if (header_count > iws.max_request_header_count)
        {
          // Return 413 response
          handler.response
            .setStatus (HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);

          // The 413 status is set on the response before the exception is thrown.
          throw (new IOException (iws.local_strings.getLocalString (
              "err.request_header_count_exceeds_maximum_request_header_count",
              String.valueOf (header_count),
              String.valueOf (iws.max_request_header_count))));
        }
      }

      // The split is at the first colon, so values may contain colons: "Host: h:8080" gives name
      // "Host" and value "h:8080". Lines with no colon are dropped.
      int c = line.indexOf (':');

      if (c == -1)
      {
        continue;
      }

      // Names are stored in canonical case, and getHeader looks them up in that case, so
      // "content-length" finds "Content-Length".
      String n = Request.normalizeHeaderName (line.substring (0, c));
      String v = line.substring (c + 1).trim();

      // Remote-User is set by the server once the user is authenticated
      if (n.equals ("Remote-User"))
      {
        // getRemoteUser reads this header, so any client-sent copy is discarded here and only a
        // value set by the server is used.
        continue;
      }

      setHeader (n, v);
    } // while

    // Determine the local address and the server name and port.
    InetAddress la = handler.socket.getLocalAddress();

    local_addr = la.getHostAddress();

    String h = getHeader ("Host");

    if (h == null)   // Request didn't give a Host header

    {
      // Without a Host header, the server name comes from the local interface address, as a host
      // name or as a numeric address depending on dns_lookup.
      if (iws.dns_lookup)
      {
        h = la.getHostName();

        if (h.endsWith ("."))
        {
          // A fully qualified name's trailing dot is dropped: "host.example." becomes
          // "host.example".
          h = h.substring (0, h.length() - 1);
        }//if
      }
      else
      {
        h = local_addr;
      }

      server_port = iws.port;
    }
    else
    {
      String port;

      int z = h.indexOf (':');

      if (z == -1)
      {
        // A Host header without a port uses the configured iws.port, not the socket's local port.
        server_port = iws.port;
      }
      else
      {
        port = h.substring (z + 1);
        try
        {
          server_port = Integer.parseInt (port);
        }
        catch (NumberFormatException nfe)
        {
          // A non-numeric port such as "h:abc" leaves server_port at -1, but the name "h" is still
          // used.
          server_port = -1;
        }

        h = h.substring (0, z);
      }//if
    }//if

    server_name = h;

    String ra = handler.socket.getInetAddress().getHostAddress();

    remote_addr = ra;
    // remote_host defaults to the numeric address and is replaced by a name only when dns_lookup
    // is on.
    remote_host = ra;

    if (iws.dns_lookup)
    {
      remote_host = handler.socket.getInetAddress().getHostName();
    }

    server_software = Constants.SERVER_SOFTWARE;

    // Parse cookies and set available bytes
    cookies = Utils.parseCookieHeader (getHeader ("Cookie"));

    // This passes -1 when Content-Length is missing or not a number.
    requestInputStream.setBytesAvailable (getContentLength());

    // Check the size of the request body
    if (iws.max_request_content_length != -1)
    {
      int request_content_length = getContentLength();

      // The size limit is only enforced when Content-Length parses. A missing or malformed length
      // skips this check.
      if (request_content_length != -1)
      {
        if (request_content_length > iws.max_request_content_length)
        {
          handler.response
            .setStatus (HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
          throw (new IOException (iws.local_strings.getLocalString (
              "err.request_content_length_exceeds_maximum_request_content_length",
              String.valueOf (request_content_length),
              String.valueOf (iws.max_request_content_length))));
        }
      } // if
    }

    return (1);     // Valid request

  } // getRequest

  /*
   * Reset the request state. Close the servlet buffered reader if open.
   */
  protected void _wrapup()
  {
    // Closing the BufferedReader also calls close on the InputStreamReader and, through it, on
    // requestInputStream. Exceptions are ignored so the reset below always runs.
    if (servletReader != null)
    {
      try
      {
        servletReader.close();
      }
      catch (Exception e)
      {
        // Just ignore
      }//try
    }//if

    servletReader = null;
    // Clearing this lets the next request choose between getReader and getInputStream again.
    whichInputStream = Request.NONE;

    auth_type = null;
    auth_user = null;
    auth_password = null;
    location = null;
    server_software = null;
    remote_host = null;
    remote_addr = null;
    server_name = null;
    // -1 marks "no port" between requests.
    server_port = -1;
    request_method = null;
    raw_request_uri = null;
    request_uri = null;
    query_string = null;
    script_name = null;
    server_protocol = null;
    local_addr = null;
    cookies = null;
    attributes.clear();
    headers.clear();
    // A null params makes parseParams parse again for the next request.
    params = null;
    inputStarted = false;
    sessionSource = Constants.SESSION_SOURCE_UNKNOWN;
    session = null;
  } // _wrapup

  /**
   * Returns the name of the authentication scheme of this request.
   *
   * @return      a String specifying the name of the authentication scheme,
   *             or null if there is no authentication scheme
   */
  public String getAuthType()
  {
    return (auth_type);
  } // getAuthType

  /**
   * Returns an array of all of the Cookie objects the client sent with this
   * request.
   *
   * @return      an array of all of the Cookies included with this request
   */
  public Cookie[] getCookies()
  {
    return (cookies);
  } // getCookies

  /**
   * Returns the value of the specified request header as a long value
   * that represents a Date object. Use this method with headers that
   * contain dates, such as If-Modified-Since.
   *
   * @param name the name of the request header.
   *
   * @return      a long value representing the date specified in the header
   *             expressed as the number of milliseconds since January 1, 1970
   *             GMT, or -1 if the named header was not included with the
   *             request.
   */
  public long getDateHeader (String name)
  {
    String value = getHeader (name);

    if (value == null)
    {
      return (-1);
    }

    return (Utils.parseDate (value));
  } // getDateHeader

  /**
   * Returns the value of the specified request header as a String. If
   * the request did not include a header of the specified name, this
   * method returns null. You can use this method with any request header.
   *
   * @param name a String specifying the header name.
   *
   * @return      a string containing the value of the requested header, or
   *             null if the request does not have a header of that name.
   */
  public String getHeader (String name)
  {
    // Each header maps to a String[]; only the first value is returned here.
    Object he = headers.get (normalizeHeaderName (name));

    if (he == null)
    {
      return (null);
    }

    String[] s = (String[]) he;

    return (s[0]);
  } // getHeader

  /**
   * Returns all the values of the specified request header as an
   * Enumeration of String objects. Some headers, such as Accept-Language
   * can be sent by clients as several headers each with a different
   * value rather than a sending the header as a comma separated list.
   * If the request did not include any headers of the specified name,
   * this method returns null. You can use this method with any request
   * header.
   *
   * @param name a String specifying the header name.
   *
   * @return      an enumeration of String objects containing the values of the
   *             requested header, or null if the request does not have any
   *             headers of that name.
   */
  public Enumeration getHeaders (String name)
  {
    Object he = headers.get (normalizeHeaderName (name));

    // A missing header gives null, not an empty enumeration.
    if (he == null) return (null);
    String[] s = (String[]) he;
    Vector v = new Vector (s.length);
    for (int i=0; i<s.length; i++) v.addElement (s[i]);

    return (v.elements());
  } // getHeaders

  /**
   * Returns an enumeration of all the header names this request contains.
   *
   * @return      an enumeration of the header names.
   */
  public Enumeration getHeaderNames()
  {
    return (headers.keys());
  } // getHeaderNames

  /**
   * Returns the value of the specified request header as an int.
   * If the request does not have a header of the specified name,
   * this method returns -1. If the header cannot be converted to
   * an integer, this method throws a NumberFormatException.
   *
   * @param name a String specifying the name of the header.
   *
   * @return      an integer expressing the value of the request header.
   *
   * @exception NumberFormatException the header value cannot be converted
   *                 to an int.
   */
  public int getIntHeader (String name) throws NumberFormatException
  {
    String value = getHeader (name);

    if (value == null)
    {
      return (-1);
    }

    // A malformed value throws NumberFormatException, unlike getContentLength, which maps it to
    // -1.
    return (Integer.parseInt (value));
  } // getIntHeader

  /**
   * Returns the name of the HTTP method with which this request was
   * made, for example, GET, POST, or PUT.
   *
   * @return      a String specifying the name of the method with which this
   * request was made.
   */
  public String getMethod()
  {
    return (request_method);
  } // getMethod

  /**
   * Returns the portion of the request URI that indicates the context
   * of the request. The context path always comes first in a request
   * URI. The path starts with a "/" character but does not end with a
   * "/" character. For servlets in the default (root) context, this
   * method returns "". The container does not decode this string.
   *
   * @return      a String specifying the portion of the request URI that
   * indicates the context of the request
   */
  public String getContextPath()
  {
    String context_uri = this.handler.servlet_instance.config.context.uri;

    // One trailing slash is stripped: "/app/" gives "/app", and the root "/" gives "".
    if (context_uri.endsWith ("/"))
    {
      return (context_uri.substring (0, context_uri.length() - 1));
    } // if
    else
    {
      return (context_uri);
    } // else
  } // getContextPath

  /**
   * Returns any extra path information associated with the URL the
   * client sent when it made this request. The extra path information
   * follows the servlet path but precedes the query string. This method
   * returns null if there was no extra path information.
   * <br/><br/>
   * Same as the value of the CGI variable PATH_INFO.
   *
   * @return      a String specifying extra path information that comes after
   * the servlet path but before the query string in the request URL; or null
   * if the URL does not have any extra path information
   */
  public String getPathInfo()
  {
    return (path_info);
  } // getPathInfo

  /**
   * Returns any extra path information after the servlet name but before
   * the query string, and translates it to a real path. Same as the value
   * of the CGI variable PATH_TRANSLATED.
   * <br/><br/>
   * If the URL does not have any extra path information, or the path
   * cannot be translated, this method returns null.
   *
   * @return      a String specifying the real path, or null if the URL does not
   * have any extra path information
   */
  public String getPathTranslated()
  {
    if (path_info == null)
    {
      return (null);
    } // if
    else
    {
      try
      {
        return (Utils.translatePath (server_name, path_info));
      } // try
      catch (Exception e)
      {
        // Any failure to translate is reported as null.
        return (null);
      } // catch
    } // else
  } // getPathTranslated

  /**
   * Returns the query string that is contained in the request URL
   * after the path. This method returns null if the URL does not
   * have a query string. Same as the value of the CGI variable
   * QUERY_STRING.
   *
   * @return      a String containing the query string or null if the URL
   * contains no query string. The value is not decoded by the container.
   */
  public String getQueryString()
  {
    return (query_string);
  } // getQueryString

  /**
   * Returns the login of the user making this request, if the user
   * has been authenticated, or null if the user has not been
   * authenticated.
   * <br/><br/>
   * Whether the user name is sent with each subsequent request
   * depends on the browser and type of authentication.
   *
   * @return      a String specifying the login of the user making this
   * request, or null if the user log in can not be determined.
   */
  public String getRemoteUser()
  {
    // This is not the same as auth_user
    if (handler.isAuthenticated)
    {
      return (getHeader ("Remote-User"));
    } // if
    else
    {
      return (null);
    } // else
  } // getRemoteUser

  /**
   * Returns a java.security.Principal object containing the name of
   * the current authenticated user. If the user has not been
   * authenticated, the method returns null.
   *
   * @return      a java.security.Principal containing the name of the user
   * making this request; or null if the user has not been authenticated
   */
  public Principal getUserPrincipal()
  {
    if (handler.isAuthenticated)
    {
      // Authenticated with no realm instance still gives null.
      if (handler.realm_instance != null)
      {
        return (handler.realm_instance.getPrincipal (this.getRemoteUser()));
      } // if
      else
      {
        return (null);
      } // else
    } // if
    else
    {
      return (null);
    } // else
  } // getUserPrincipal

  /**
   * Checks whether the authenticated user belongs to the specified role.
   * Returns false if the user has not been authenticated or the check
   * fails.
   *
   * @param role a String specifying the name of the role
   *
   * @return      a boolean indicating whether the user making this request
   * belongs to the given role
   */
  public boolean isUserInRole (String role)
  {
    if (handler.isAuthenticated)
    {
      try
      {
        // Any exception, including a missing realm instance, counts as "not in role".
        return (handler.realm_instance.checkGroup (this.getRemoteUser(), role));
      } // try
      catch (Exception e)
      {
        return (false);
      } // catch
    } // if
    else
    {
      return (false);
    } // else
  } // isUserInRole

  /**
   * Returns the session ID of the session associated with this request,
   * or null if there is none.
   *
   * @return      a String specifying the session ID, or null if the request
   * has no session
   */
  public String getRequestedSessionId()
  {
    // This is the session currently held, which may be one just created by getSession during this
    // request.
    return (session == null ? null : session.id);
  } // getRequestedSessionId

  /**
   * Returns the part of this request's URL from the protocol name up
   * to the query string in the first line of the HTTP request. The
   * web container does not decode this String. For example:
   * <br/><br/>
   * <TABLE WIDTH="100%" CELLPADDING=4 CELLSPACING=0 BGCOLOR="#CCCCFF">
   * <TR><TD><b>First line of HTTP request</b></TD>
   * <TD><b>RequestURI</b></TD></TR>
   * <TR><TD>POST /some/path.html HTTP/1.1</TD><TD bgcolor="white">/some/path.html</TD></TR>
   * <TR><TD>HEAD /xyz HTTP/1.1</TD><TD bgcolor="white">/xyz</TD></TR>
   * </TABLE><br/><br/>
   * Because the URL returned by this method is not decoded, it may
   * contain escape characters.
   *
   * @return      a String containing the raw value of the part of the
   * URL from the protocol name up to the query string
   */
  public String getRequestURI()
  {
    return (request_uri);
  } // getRequestURI

  /**
   * Returns that part of this request's URL that calls the servlet.
   * This includes either the servlet name or a path to the servlet,
   * but does not include any extra path information or a query
   * String. Same as the value of the CGI variable SCRIPT_NAME.
   * <br/><br/>
   * This method will usually return an URL path with a forward slash
   * ("/") as the delimiter. You can convert the URL path to a file
   * path using:
   * <br/><br/><code style="margin-left: 2em">File.separator.equals ("/") ? path : path.replace ('/', File.separatorChar)</code><br/>
   *
   * @return      a String containing the name or path of the servlet being called,
   * as specified in the request URL, decoded.
   */
  public String getServletPath()
  {
    return (script_name);
  } // getServletPath

  /**
   * Returns the current session associated with this request, or creates
   * a new session if there is not current session.
   *
   * @return      a HTTPSession object
   */
  public HttpSession getSession()
  {
    return (getSession (true));
  } // getSession

  /**
   * Returns the current HttpSession associated with this request, or, if
   * there is no current session and 'create' is true, returns a new session.
   * If 'create' is false and the request has no valid HttpSession, this
   * method returns null.
   *
   * @param create true to create a new session for this request if
   *             necessary; false to return null if there's no current
   *             session.
   *
   * @return      the HttpSession associated with this request or null if
   * 'create' is false and the request does not have a valid session.
   */
  public HttpSession getSession (boolean create)
  {
    // Check if session is obtained and still valid.
    if (session != null)
    {
      // An invalidated session is dropped here, so a later call with create=false returns null.
      if (session.isValid())
      {
        return (session);
      }
      else
      {
        session = null;
      }// if
    }// if

    // Return null if we can't create a session
    if (!create)
    {
      return (null);
    }// if

    try
    {
      // Get new session.
      session = iws.sessionStore.createSession (handler);

      return (session);
    }
    catch (Exception e)
    {
      // Even with create=true, a store failure is logged and null is returned instead of thrown.
      iws.logger.log (iws.local_strings.getLocalString ("err.unable_to_create_session",
          e.getMessage()));

      return (null);
    }//try
  } // getSession

  /**
   * Checks whether the requested session ID came in as a cookie.
   *
   * @return      true if the session ID came in as a cookie; otherwise false.
   */
  public boolean isRequestedSessionIdFromCookie()
  {
    // 2 = session id taken from a cookie
    return (sessionSource == Constants.SESSION_SOURCE_COOKIE);
  } // isRequestedSessionIdFromCookie

  /**
   * Checks whether the requested session ID came in as part of the
   * URL. The session ID in the URL exists when an HTTP session is
   * maintained by URL rewriting. The session ID is not necessarily
   * the ID of the current session.
   *
   * @return      true if the session ID came in as part of a URL; otherwise false.
   */
  public boolean isRequestedSessionIdFromUrl()
  {
    return (this.isRequestedSessionIdFromURL());
  } // isRequestedSessionIdFromUrl

  /**
   * Checks whether the requested session ID came in as part of the
   * URL. The session ID in the URL exists when an HTTP session is
   * maintained by URL rewriting. The session ID is not necessarily
   * the ID of the current session.
   *
   * @return      true if the session ID came in as part of a URL; otherwise false.
   */
  public boolean isRequestedSessionIdFromURL()
  {
    // 1 = session id taken from the URL
    return (sessionSource == Constants.SESSION_SOURCE_URL);
  } // isRequestedSessionIdFromURL

  /**
   * Checks whether the requested session ID is still valid. If the
   * client does not have a valid session ID, the method returns false.
   *
   * @return      true if this request has a valid HTTPSession; otherwise false.
   */
  public boolean isRequestedSessionIdValid()
  {
    // Does the request have a session ID?
    if (session == null)
    {
      return (false);
    }// if

    // Get session and check if valid.
    if (session.isValid())
    {
      return (true);
    }
    else
    {
      // This check also clears an invalidated session as a side effect.
      session = null;

      return (false);
    }//if
  } // isRequestedSessionIdValid

  /**
   * Returns the value of the named attribute as an Object, or null if no
   * attribute of the given name exists.
   *
   * @param name a String specifying the name of the attribute
   *
   * @return      an Object containing the value of the attribute, or null
   *             if the attribute does not exist
   */
  public Object getAttribute (String name)
  {
    return (attributes.get (name));
  } // getAttribute

  /**
   * Returns an Enumeration containing the names of the attributes
   * available to this request.
   *
   * @return      an Enumeration of String objects, each String
   * containing the name of a request attribute; or an empty Enumeration
   * if the request has no attributes available
   */
  public Enumeration getAttributeNames()
  {
    return (attributes.keys());
  } // getAttributeNames

  /**
   * Stores an attribute in this request. Attributes are reset between requests.
   *
   * @param name a String specifying the name of the attribute
   * @param obj the Object to be stored
   */
  public void setAttribute (String name, Object obj)
  {
    attributes.put (name, obj);
  } // setAttribute

  /**
   * Removes an attribute from this request.
   *
   * @param name a String specifying the name of the attribute to
   *             remove
   */
  public void removeAttribute (String name)
  {
    attributes.remove (name);
  } // removeAttribute

  /**
   * Returns Locale.
   *
   * @return      the preferred Locale.
   */
  public Locale getLocale()
  {
    String acceptlang = getHeader ("Accept-Language");

    if (acceptlang == null)
    {
      return (Locale.getDefault());
    }
    else
    {
      String language;
      String country = "";
      String variant = "";

      // Only the first comma-separated tag is used; quality values are not compared. "en-US,fr"
      // gives language "en" and country "US".
      String tag = DString.extract (acceptlang, ",", 0);
      tag = tag.trim();

      language = DString.extract (tag, "-", 0);

      country = DString.extract (tag, "-", 1);

      // Missing subtags become "" because Locale rejects null country and variant.
      if (country == null)
      {
        country = "";
      }

      variant = DString.extract (tag, "-", 2);

      if (variant == null)
      {
        variant = "";
      }

      return (new Locale (language, country, variant));
    }//if
  } // getLocale

  /**
   * Returns an Enumeration of Locales from the Accept-Language header.
   *
   * @return      an Enumeration of Locales; containing the default Locale if
   * the request contains no Locales sent by the client.
   */
  public Enumeration getLocales()
  {
    Vector locales = new Vector();
    String language;
    String country = "";
    String variant = "";
    String acceptlang = this.getHeader ("Accept-Language");

    if (acceptlang != null)
    {
      int i, maxlocales = DString.dcount (acceptlang, ",");

      // Locales are returned in header order, not ordered by quality.
      for (i = 0; i < maxlocales; i++)
      {
        String tag;

        tag = DString.extract (acceptlang, ",", i);
        // A quality value such as ";q=0.8" is not part of the locale
        if (tag.indexOf (';') != -1)
        {
          tag = tag.substring (0, tag.indexOf (';'));
        }
        tag = tag.trim();

        language = DString.extract (tag, "-", 0);

        country = DString.extract (tag, "-", 1);

        if (country == null)
        {
          country = "";
        }

        variant = DString.extract (tag, "-", 2);

        if (variant == null)
        {
          variant = "";
        }

        // Add Locale
        locales.addElement (new Locale (language, country, variant));
      } // for
    }

    // The default locale is added only when the header is absent or yields no entries.
    if (locales.size() == 0)
    {
      locales.addElement (Locale.getDefault());
    }

    return (locales.elements());

  } // getLocales


  /**
   * Returns the name of the character encoding as specified
   * in the request's Content-Type header, defaulting to ISO-8859-1.
   *
   * @return      a String specifying the character encoding
   */
  public String getCharacterEncoding()
  {
    return (Utils.parseCharacterEncoding (this.getContentType(),
        Constants.DEFAULT_CHARSET));
  } // getCharacterEncoding


  /**
   * Returns the length, in bytes, of the request body as made
   * available or -1 if the length is not known.
   *
   * @return      an integer containing the length of the request body
   */
  public int getContentLength()
  {
    String len = getHeader ("Content-Length");

    // A missing or malformed Content-Length both give -1, which also turns off the body size limit
    // in getRequest.
    if (len == null) return (-1);
    try
    {
      return (Integer.parseInt (len));
    }
    catch (NumberFormatException nfe)
    {
      return (-1);
    }//try
  } // getContentLength


  /**
   * Returns the MIME type of the body of the request, or null if
   * the type is not known.
   *
   * @return      a String containing the name of the MIME type of
   * the request, or null if the type is not known
   */
  public String getContentType()
  {
    return (getHeader ("Content-Type"));
  } // getContentType

  /**
   * Returns the Internet Protocol (IP) address of the interface on
   * which the request was received.
   *
   * @return a string that contains the IP address on which the request was received
   */
  public String getLocalAddr()
  {
    return (local_addr);
  } // getLocalAddr


  /**
   * Retrieves the body of the request as binary data using a
   * ServletInputStream. Either this method or getReader() may
   * be called to read the body, not both.
   *
   * @return      a ServletInputStream object containing the body of the request
   *
   * @exception IllegalStateException getReader() has already
   *             been called for this request
   *
   * @exception IOException if an input or output exception occurred
   */
  public ServletInputStream getInputStream() throws IOException
  {
    // Repeated calls are allowed; only a prior getReader blocks this method.
    if (whichInputStream == Request.SERVLET_READER)
    {
      throw (new IllegalStateException (iws.local_strings.getLocalString ("err.has_already_been_called",
              "getReader()")));
    }//if


    whichInputStream = Request.SERVLET_INPUT_STREAM;
    // After this, parseParams no longer reads the body for POST.
    inputStarted = true;

    return (requestInputStream);
  } // getInputStream


  /*
   * If method is GET, put query parameters in parameters hashtable.
   * If method is POST, put query parameters and post entity in
   * hashtable. HttpUtils only handles form data stored in the entity.
   * Other methods get an empty hashtable.
   */
  protected void parseParams()
  {
    // Parameters are parsed once and cached until _wrapup or a dispatch clears params.
    if (params != null)
    {
      return;
    }//if

    String method = getMethod();

    // Method names are compared case-sensitively, so "get" gets an empty table.
    if (method.equals ("GET"))
    { // Get parameters
      // Parse request URI and any query string
      String rq = Utils.getParameters (this);

      if (rq == null)
      {
        params = new Hashtable();
      }
      else
      {
        params = HttpUtils.parseQueryString (rq);
      }//if
    }
    else if (method.equals ("POST"))
    { // Put query parameters and post form data into hashtable
      // Parse request URI first
      Hashtable query_params;
      String rq = Utils.getParameters (this);

      if (rq == null)
      {
        query_params = new Hashtable();
      }
      else
      {
        query_params = HttpUtils.parseQueryString (rq);
      }//if

      // Once a servlet has taken the body through getInputStream or getReader, or when the body is
      // of another type than form data, only query parameters are available.
      String type = getContentType();
      if (inputStarted || (type != null && !type.toLowerCase().startsWith ("application/x-www-form-urlencoded")))
      { // Body already claimed, only query parameters are available
        params = query_params;
        return;
      }//if

      inputStarted = true;

      // Now parse entity if any
      ServletInputStream sis = null;

      try
      {
        sis = getInputStream();
      }
      catch (Exception e)
      {
        // If the stream cannot be obtained, the query parameters are still kept.
        params = query_params;
        return;
      }//try

      // A missing or malformed Content-Length passes -1 to parsePostData.
      int cl = getContentLength();
      Hashtable post_params = HttpUtils.parsePostData (cl, sis);

      // A null result becomes an empty table so the merge always has two tables.
      if (post_params == null) post_params = new Hashtable();
      // Finally, merge query and post params
      params = Utils.mergeParameters (post_params, query_params);
    }
    else
    { // Other methods have no parameters
      params = new Hashtable();
    }//if
  } // parseParams


  /**
   * Returns the value of a request parameter as a String, or null if the
   * parameter does not exist. Request parameters are extra information
   * sent with the request. For HTTP servlets, parameters are contained
   * in the query string or posted form data.
   */
  public String getParameter (String name)
  {
    parseParams();

    Object value = params.get (name);

    if (value == null) return (null);
    String[] s = (String[]) value;

    // Only the first value of a repeated parameter is returned; use getParameterValues for all
    // values.
    return (s[0]);
  } // getParameter


  /**
   * Returns an Enumeration of String objects containing the names of
   * the parameters contained in this request. If the request has no
   * parameters, the method returns an empty Enumeration.
   *
   * @return      an Enumeration of String objects, each String containing
   * the name of a request parameter
   */
  public Enumeration getParameterNames()
  {
    parseParams();

    return (params.keys());
  } // getParameterNames


  /**
   * Returns an array of String objects containing all of the values
   * the given request parameter has, or null if the parameter does not
   * exist. If the parameter has a single value, the array has a length
   * of 1.
   *
   * @return      an array of String objects containing the parameter's values
   */
  public String[] getParameterValues (String name)
  {
    parseParams();

    Object value = params.get (name);

    if (value == null) return (null);
    return ((String[]) value);
  } // getParameterValues

  /**
   * Returns the name and version of the protocol the request uses in
   * the form protocol/majorVersion.minorVersion, for example, HTTP/1.1.
   * For HTTP servlets, the value returned is the same as the value of
   * the CGI variable SERVER_PROTOCOL.
   *
   * @return      a String containing the protocol name and version number
   */
  public String getProtocol()
  {
    return (server_protocol);
  } // getProtocol


  /**
   * Retrieves the body of the request as character data using a
   * BufferedReader. The reader translates the character data
   * according to the character encoding used on the body. Either this
   * method or getInputStream() may be called to read the body, not both.
   *
   * @return      a BufferedReader containing the body of the request
   *
   * @exception UnsupportedEncodingException if the character set encoding
   * used is not supported and the text cannot be decoded
   *
   * @exception IllegalStateException if getInputStream
   *             has been called on this request
   */
  public BufferedReader getReader() throws IOException
  {
    if (whichInputStream == Request.SERVLET_INPUT_STREAM)
    {
      throw (new IllegalStateException (iws.local_strings.getLocalString ("err.has_already_been_called",
              "getInputStream()")));
    }//if

    // Repeated calls return the same reader. whichInputStream is set only after the reader is
    // built, so an unsupported charset throws and leaves the state unchanged.
    if (servletReader == null)
    {
      InputStreamReader reader = new InputStreamReader (requestInputStream,
          Utils.parseCharacterEncoding (this.getContentType(),
            Constants.DEFAULT_CHARSET));
      servletReader = new BufferedReader (reader);

      whichInputStream = Request.SERVLET_READER;
      inputStarted = true;
    }

    return (servletReader);
  } // getReader

  /**
   * Returns a String containing the real path for a given virtual path.
   * For example, the path "/index.html" returns the absolute file path
   * on the server's filesystem.
   *
   * @param path a String specifying the virtual path
   *
   * @return      a String specifying the real path, or null
   *             if the path cannot be translated.
   */
  public String getRealPath (String path)
  {
    String pathtransl;

    try
    {
      // The path is translated for this request's host name. Only an IOException is turned into
      // null; other exceptions propagate.
      pathtransl = Utils.translatePath (server_name, path);
    }
    catch (IOException e)
    {
      return (null);
    }//try

    return (pathtransl);
  } // getRealPath


  /**
   * Returns the Internet Protocol (IP) address of the client or last
   * proxy that sent the request.
   *
   * @return      a String containing the IP address
   */
  public String getRemoteAddr()
  {
    return (remote_addr);
  } // getRemoteAddr


  /**
   * Returns the host name of the Internet Protocol (IP) address from
   * which the request was sent. The returned string is domain style
   * if the iws is running in domain name mode, otherwise the returned
   * string will be the dotdecimal representation.
   *
   * @return      a String specifying the host name
   */
  public String getRemoteHost()
  {
    return (remote_host);
  } // getRemoteHost


  /**
   * Returns the name of the scheme used to make this request, for
   * example, http, https, or ftp.
   *
   * @return      a String containing the name of the scheme used to make this request
   */
  public String getScheme()
  {
    if (isSecure())
    {
      return ("https");
    }
    else
    {
      return ("http");
    }//if
  } // getScheme


  /**
   * Returns a boolean indicating if the request was made using a
   * secure channel, such as HTTPS.
   *
   * @return      a Boolean specifying whether the request was made using
   * a secure channel
   */
  public boolean isSecure()
  {
    // This reflects the server-wide SSL setting, not the individual connection.
    if (iws.ssl)
    {
      return (true);
    }

    return (false);
  } // isSecure


  /**
   * Returns a RequestDispatcher for the given path. Relative paths are
   * resolved against the directory of the current servlet path within
   * the servlet context.
   *
   * @param path the path of the resource, absolute or relative to this
   *             request.
   *
   * @return      the RequestDispatcher obtained from the servlet context.
   */
  public RequestDispatcher getRequestDispatcher (String path)
  {
    ServletContextImpl context;
    String p;

    context = handler.servlet_instance.config.context;

    if (Utils.isAbsolute (path))
    {
      p = Utils.normalizeURI (path);
    }
    else
    {
      // Resolve relative to the directory of the servlet path
      int i = script_name.lastIndexOf ('/');

      if (i == -1)
      {                             // Shouldn't happen
        p = Utils.concatURIs ("/", path);
      }
      else
      {
        // The directory part of script_name is taken with the context path removed. With
        // context uri "/app" or "/app/", "/app/dir/s" gives "/dir" before path is appended.
        p = Utils.concatURIs (script_name.substring (getContextPath().length(), i), path);
      }//if

      p = Utils.normalizeURI (p);
    }//if

    // The dispatcher is looked up for this request's host name.
    return (context.getRequestDispatcher (server_name, p));
  } // getRequestDispatcher


  /**
   * Returns the host name of the server that received the request.
   *
   * @return      a String containing the name of the server to which
   * the request was sent
   */
  public String getServerName()
  {
    return (server_name);
  } // getServerName


  /**
   * Returns the port number on which this request was received.
   *
   * @return      an integer specifying the port number
   */
  public int getServerPort()
  {
    return (server_port);
  } // getServerPort

  // Private methods

  // Capitalises the first letter of each '-' separated word and
  // lower-cases the rest, e.g. "content-TYPE" becomes "Content-Type".
  private static String normalizeHeaderName (String name)
  {
    StringBuffer result = new StringBuffer();
    boolean cap = true;

    // Because client names of any case map to one form, "ACCEPT" and "accept" end up under the
    // same key "Accept".
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt (i);
      char cc;

      if (cap)
      {
        cc = Character.toUpperCase (c);
        cap = false;
      }
      else
      {
        cc = Character.toLowerCase (c);
      }

      result.append (cc);

      if (cc == '-')
      {
        cap = true;
      }
    }

    return (result.toString());
  }

  // Package private methods

  protected void setHeader (String name, String str)
  {
    Utils.setHeader (headers, name, str);
  } // setHeader


  public Socket getSocket()
  {
    return (handler.socket);
  } // getSocket

  /*
   * Close/cleanup the servlet environment. Close inputStream.
  */
  protected void close()
  {
    if (requestInputStream != null)
    {
      try
      {
        // Close failures are ignored so cleanup never throws.
        requestInputStream._close();
      }
      catch (Exception e)
      {
        // Just ignore
      }//try
    }//if
  } // close
} // Request
