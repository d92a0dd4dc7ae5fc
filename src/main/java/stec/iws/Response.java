/*
 * Collects the status, headers and cookies a servlet sets for one HTTP response and writes them to
 * the connection once, in sendHeaders, ahead of the body held by a ResponseOutputStream. Headers
 * map each name to an array of values, and getHeader returns the first. Error and redirect pages
 * come from status-keyed templates in iws.messages, shaped as status text, a semicolon, then a
 * message, with %token% placeholders filled from the request. While the handler runs a servlet
 * chain, output goes to an in-memory ByteArrayOutputStream and headers are not sent. _wrapup
 * returns the per-request state to its defaults.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

public class Response implements javax.servlet.http.HttpServletResponse
{
  protected ResponseOutputStream responseOutputStream;
  protected PrintWriter responseWriter = null;
  protected static final int NONE=0;
  protected static final int SERVLET_WRITER=1;
  protected static final int SERVLET_OUTPUT_STREAM=2;
  /**
   * Records whether getWriter or getOutputStream was used first; a later call to the other one
   * throws IllegalStateException.
   */
  protected int whichOutputStream = NONE;
  protected int iStatus;
  /**
   * Set once the status line and headers are written; isCommitted reports it, and reset and
   * setBufferSize refuse to run once it is set.
   */
  protected boolean headersSent = false;
  /**
   * Header name to String[] of values; setHeader replaces the values and addHeader appends to
   * them.
   */
  protected Hashtable headers = new Hashtable();
  protected Vector cookies = new Vector();
  protected String item = null;
  protected int bufsize = Constants.BUF_SIZE;
  protected RequestHandler handler;
  protected Locale locale = Locale.getDefault();
  /**
   * When false, sendHeaders neither adds nor removes session cookies.
   */
  protected boolean send_session_id = true;
  /**
   * One formatter per response with US English names, reused by setDateHeader, which sets its time
   * zone to GMT on each use.
   */
  private SimpleDateFormat dateFormat;

  protected Response ( RequestHandler rh )
  {
    handler = rh;
    responseOutputStream = new ResponseOutputStream(this);
    dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
  }

  protected void init ( Socket s ) throws Exception
  {
    // The socket stream is first buffered with the default size; initOutputStream rewraps it if
    // setBufferSize raised the size.
    responseOutputStream._init(new BufferedOutputStream(s.getOutputStream(),bufsize));
  }

  protected void flush () throws IOException
  {
    // The writer is flushed first so the characters it still holds reach the byte stream before
    // that stream is flushed.
    if (responseWriter != null)
      responseWriter.flush();
    if (responseOutputStream != null)
      responseOutputStream.flush();
  }

  /**
   * Closes any writer and returns output mode, buffer size, cookies, headers, locale and the
   * session flag to their constructor defaults, ignoring errors from the close.
   */
  protected void _wrapup ()
  {
    if (responseWriter != null)
    {
      try
      {
        responseWriter.close();
      }
      catch (Exception ex) { }
    }
    responseWriter = null;
    whichOutputStream = NONE;
    bufsize = Constants.BUF_SIZE;
    cookies.removeAllElements();
    headers.clear();
    headersSent = false;
    locale = Locale.getDefault();
    send_session_id = true;
  }

  public void addCookie ( Cookie cookie )
  {
    cookies.addElement(cookie);
  }

  public boolean containsHeader ( String name )
  {
    return(headers.containsKey(name));
  }

  public String encodeRedirectUrl ( String url )
  {
    return(encodeRedirectURL(url));
  }

  /**
   * Adds the session id only when all of these hold: a session exists and is valid, and sessions
   * are tracked in URLs. The target must also use this request's scheme and host and the server's
   * port, where a URL with no port counts as its scheme's default. A relative URL such as "/a"
   * throws MalformedURLException and is encoded.
   */
  public String encodeRedirectURL ( String url )
  {
    if (handler.request.session == null)
      return(url);
    if (iws.sessionSource != Constants.SESSION_SOURCE_URL)
      return(url);
    if (!handler.request.session.isValid())
      return(url);

    try
    {
      URL u = new URL(url);
      if (!u.getProtocol().equalsIgnoreCase(handler.request.getScheme()))
        return(url);
      if (!u.getHost().equalsIgnoreCase(handler.request.getServerName()))
        return(url);
      if ((u.getPort() == -1 ? u.getDefaultPort() : u.getPort()) != iws.port)
        return(url);
    }
    catch (MalformedURLException e) { }

    return(Session.encodeURL(url,handler.request.session.id));
  }

  public String encodeUrl ( String url )
  {
    return(encodeURL(url));
  }

  /**
   * Unlike encodeRedirectURL, the target's scheme, host and port are not checked.
   */
  public String encodeURL ( String url )
  {
    if (handler.request.session == null)
      return(url);
    if (iws.sessionSource != Constants.SESSION_SOURCE_URL)
      return(url);
    if (!handler.request.session.isValid())
      return(url);

    return(Session.encodeURL(url,handler.request.session.id));
  }

  public void sendError ( int sc ) throws IOException
  {
    _sendError(sc,null);
  }

  public void sendError ( int sc, String msg ) throws IOException
  {
    _sendError(sc,msg);
  }

  /**
   * Logging failures are ignored so the error page is still sent. A status already at 400 or above
   * is kept, and anything lower becomes 500.
   */
  protected void sendError ( Throwable td ) throws IOException
  {
    try
    {
      iws.logger.log(td);
    }
    catch (Exception ex) { }

    if (iStatus < 400)
      iStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

    _sendError(iStatus,Utils.filter(td.toString()));
  }

  protected void _sendError ( int sc, String msg ) throws IOException
  {
    sendErrorPage(sc,msg);
    responseOutputStream._flush();
  }

  /**
   * Fills %error% with the status code and the other %name% tokens with request values, most of
   * them passed through Utils.filter; null values become empty. Text with no '%' comes back
   * unchanged.
   */
  private String replaceTokens ( int sc, String text )
  {
    if (text.indexOf('%') == -1)
      return(text);

    text = DString.replace(text,"%error%",String.valueOf(sc));
    text = replaceToken(text,"%auth_type%",Utils.filter(handler.request.auth_type));
    text = replaceToken(text,"%auth_user%",Utils.filter(handler.request.auth_user));
    text = replaceToken(text,"%auth_password%",Utils.filter(handler.request.auth_password));
    text = replaceToken(text,"%https%",handler.request.isSecure()? "on":"off");
    text = replaceToken(text,"%location%",Utils.filter(handler.request.location));
    text = replaceToken(text,"%instance_id%",(handler.request.session == null)? null:Utils.filter(handler.request.session.id));
    text = replaceToken(text,"%server_software%",Utils.filter(handler.request.server_software));
    text = replaceToken(text,"%remote_host%",Utils.filter(handler.request.remote_host));
    text = replaceToken(text,"%remote_addr%",Utils.filter(handler.request.remote_addr));
    text = replaceToken(text,"%server_name%",Utils.filter(handler.request.server_name));
    text = replaceToken(text,"%server_port%",String.valueOf(handler.request.server_port));
    text = replaceToken(text,"%request_method%",Utils.filter(handler.request.request_method));
    text = replaceToken(text,"%request_uri%",Utils.filter(handler.request.request_uri));
    text = replaceToken(text,"%query_string%",Utils.filter(handler.request.query_string));
    text = replaceToken(text,"%script_name%",Utils.filter(handler.request.script_name));
    text = replaceToken(text,"%server_protocol%",Utils.filter(handler.request.server_protocol));
    text = replaceToken(text,"%path_translated%",Utils.filter(handler.request.getPathTranslated()));
    text = replaceToken(text,"%local_addr%",Utils.filter(handler.request.local_addr));

    return(text);
  }

  private static final String replaceToken ( String text, String token, String value )
  {
    if (value == null)
      value = "";
    return(DString.replace(text,token,value));
  }

  /**
   * Looks up the template by the status code as a string. If none exists, it falls back to the 500
   * template and then to a localized server-error text containing the code.
   */
  private String getMessageTemplate ( int sc )
  {
    Object obj = iws.messages.get(String.valueOf(sc));
    if (obj == null)
    {
      obj = iws.messages.get(String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
      if (obj == null)
        return(iws.local_strings.getLocalString("err.server_error",String.valueOf(sc)));
    }
    return((String) obj);
  }

  private String getFullMessage ( int sc )
  {
    String s = getMessageTemplate(sc);
    return(replaceTokens(sc,s));
  }

  /**
   * Status-line text is the part of the template before ';', so "A;B" gives "A".
   */
  private String getStatusText ( int sc )
  {
    String s = getMessageTemplate(sc);
    int index = s.indexOf(';');
    if (index != -1)
      s = s.substring(0,index);
    return(replaceTokens(sc,s));
  }

  /**
   * Builds the page from iws.messagesTemplate. %error% gets the template text before ';'.
   * %message% gets the caller's message or, when that is null, the text after ';', or the whole
   * text if there is no ';'. Leaving any servlet chain first keeps the page out of the chain
   * buffer, and keep-alive is turned off so the connection closes afterwards.
   */
  private void sendErrorPage ( int sc, String message ) throws IOException
  {
    resetServletChain();
    handler.keepAlive = false;

    String s = new String(iws.messagesTemplate);
    String error = getFullMessage(sc);
    String msg = message;

    int index = error.indexOf(';');
    if (index == -1)
    {
      if (message == null)
        msg = error;
    }
    else
    {
      if (message == null)
        msg = error.substring(index + 1);
      error = error.substring(0,index);
    }

    s = DString.replace(s,"%error%",error);
    s = DString.replace(s,"%message%",msg);

    setStatus(sc);
    setContentType("text/html");
    // Content-Length is the byte count in the platform default charset, the same encoding that
    // produced these bytes.
    byte[] b = s.getBytes();
    setContentLength(b.length);
    setDateHeader("Date",System.currentTimeMillis());

    responseOutputStream.write(b);
  }

  protected void sendHeaders () throws IOException
  {
    // Nothing is written inside a servlet chain, and headers go out at most once; the flag is set
    // before writing so later calls return even if writing fails.
    if (handler.in_servlet_chain)
      return;

    if (headersSent)
      return;

    headersSent = true;

    responseOutputStream._print(Constants.RESPONSE_HTTP_VERSION);
    responseOutputStream._println(getStatusText(iStatus));

    // Keep-alive needs both the server setting and the handler's consent. It is dropped when the
    // servlet set Connection: close or when no valid Content-Length is present, since the client
    // could not then find the end of the body.
    if (iws.keepAlive && handler.keepAlive)
    {
      // connection persistence for HTTP/1.1
      String s = getHeader("Connection");
      if ((s != null) && (s.equalsIgnoreCase("close")))
        handler.keepAlive = false;

      if ((handler.keepAlive) && (getContentLength() < 0))
        handler.keepAlive = false;

      if (handler.keepAlive)
      {
        // These connection headers go into the map so the loop below writes them with the rest.
        setHeader("Connection","Keep-Alive");

        StringBuffer keepAlive = new StringBuffer("timeout=");
        keepAlive.append(iws.keepAliveTimeout);
        keepAlive.append(", max=");
        keepAlive.append(iws.keepAliveRequests);
        setHeader("Keep-Alive",keepAlive.toString());
      }
      else
        setHeader("Connection","Close");
    }
    else
    {
      setHeader("Connection","Close");
    }

    // standard servlet response headers
    Enumeration iter = headers.keys();
    // Hashtable order is unspecified; each value of a multi-valued header goes on its own line.
    while (iter.hasMoreElements())
    {
      String name = (String) iter.nextElement();
      String values[] = (String[]) headers.get(name);
      for (int i = 0; i < values.length; i++)
      {
        responseOutputStream._print(name);
        responseOutputStream._print(": ");
        responseOutputStream._println(values[i]);
      }
    }

    if (send_session_id)
    {
      // delete session id
      if (handler.request.session == null)
      {
        // With no session, the client is told to delete any session and server-id cookies it sent.
        removeSessionCookie(iws.sessionName);
        removeSessionCookie(Constants.SERVER_ID);
      }
      // session id existing in valid session
      else if (handler.request.session.isValid())
      {
        // add session cookie
        if (iws.sessionSource == Constants.SESSION_SOURCE_COOKIE)
          Utils.addCookie(handler,cookies,iws.sessionName,handler.request.session.id);

        // remove server cookie
        if ((iws.sessionStore.isDistributed()) && (handler.request.session.canSerialize()))
          removeSessionCookie(Constants.SERVER_ID);

        // otherwise pass the cluster id on as server id cookie
        else
        {
          // Copies the value of the request's cluster-id cookie into an outgoing server-id cookie.
          Cookie scookie = Utils.extractCookie(handler.request.cookies,Constants.CLUSTER_ID);
          if (scookie != null)
            Utils.addCookie(handler,cookies,Constants.SERVER_ID,scookie.getValue());
        }
      }
      // session id existing but invalid
      else
      {
        removeSessionCookie(iws.sessionName);
        removeSessionCookie(Constants.SERVER_ID);
      }
    }

    Enumeration iter2 = cookies.elements();
    while (iter2.hasMoreElements())
    {
      responseOutputStream._print("Set-Cookie: ");
      responseOutputStream._println(Utils.encodeCookie((Cookie) iter2.nextElement()));
    }

    // The empty line ends the header block.
    responseOutputStream._println();
    responseOutputStream._flush();
  }

  public void sendRedirect ( String location ) throws IOException
  {
    setHeader("Location",location);
    // Stored on the request so %location% in the redirect page shows the target.
    handler.request.location = location;
    sendErrorPage(HttpServletResponse.SC_MOVED_TEMPORARILY,null);
  }

  public void setDateHeader ( String name, long date )
  {
    TimeZone tz = TimeZone.getTimeZone("GMT");
    dateFormat.setTimeZone(tz);
    setHeader(name,dateFormat.format(new Date(date)));
  }

  public void setHeader ( String name, String value )
  {
    Utils.setHeader(headers,name,value);
  }

  /**
   * Appends rather than replaces: existing ["a"] plus "b" gives ["a","b"], and a new name gets a
   * one-element array.
   */
  public void addHeader ( String name, String value )
  {
    String list[] = null;
    Object oldList = headers.get(name);
    String set[] = null;

    if (oldList == null)
    {
      set = new String[1];
      set[0] = value;
    }
    else
    {
      list = (String[]) oldList;
      set = new String[list.length + 1];
      System.arraycopy(list,0,set,0,list.length);
      set[list.length] = value;
    }
    headers.put(name,set);
  }

  public void addDateHeader ( String name, long date )
  {
    // A fresh formatter, unlike the shared one that setDateHeader uses.
    DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    addHeader(name,format.format(new Date(date)));
  }

  public void addIntHeader ( String name, int i )
  {
    addHeader(name,String.valueOf(i));
  }

  public String getHeader ( String name )
  {
    Object obj = headers.get(name);
    if (obj == null)
      return(null);
    else
    {
      String[] values = (String[]) obj;
      return(values[0]);
    }
  }

  public void setIntHeader ( String name, int value )
  {
    setHeader(name,String.valueOf(value));
  }

  public void setStatus ( int sc )
  {
    setStatus(sc,null);
  }

  /**
   * The text argument is ignored; the status-line text always comes from the message template.
   */
  public void setStatus ( int sc, String text )
  {
    iStatus = sc;
  }

  public String getCharacterEncoding ()
  {
    // charset of the content type, else the default for the locale,
    // else ISO-8859-1
    String charset = Utils.parseCharacterEncoding(getContentType(),null);
    if (charset == null)
    {
      // Locale names use '-' in the table, so en_US is looked up as en-US and then as en alone.
      Object obj = iws.locales.get(locale.toString().replace('_','-'));
      if (obj == null)
      {
        String code = locale.getLanguage();
        obj = iws.locales.get(code);
        if (obj == null)
          obj = Constants.DEFAULT_CHARSET;
      }
      charset = (String) obj;
    }

    return(charset);
  }

  private void initOutputStream () throws IOException
  {
    // Only a size raised by setBufferSize needs a new buffer, since init already used the default;
    // inside a chain, output stays in memory.
    if ((bufsize != Constants.BUF_SIZE) && (!handler.in_servlet_chain))
      responseOutputStream._init(new BufferedOutputStream(handler.socket.getOutputStream(),bufsize));
  }

  public ServletOutputStream getOutputStream () throws IOException
  {
    if (whichOutputStream == SERVLET_WRITER)
      throw new IllegalStateException(iws.local_strings.getLocalString("err.has_already_been_called","getWriter()"));
    // Repeated calls return the same stream without rebuffering it.
    if (whichOutputStream != SERVLET_OUTPUT_STREAM)
    {
      whichOutputStream = SERVLET_OUTPUT_STREAM;
      initOutputStream();
    }
    return(responseOutputStream);
  }

  public PrintWriter getWriter () throws IOException
  {
    if (whichOutputStream == SERVLET_OUTPUT_STREAM)
      throw new IllegalStateException(iws.local_strings.getLocalString("err.has_already_been_called","getOutputStream()"));
    if (responseWriter == null)
    {
      initOutputStream();
      // The charset is fixed here, so later changes to the content type or locale do not alter the
      // writer's encoding.
      responseWriter = new PrintWriter(new OutputStreamWriter(responseOutputStream,getCharacterEncoding()));
      whichOutputStream=SERVLET_WRITER;
    }
    return(responseWriter);
  }

  public void setContentLength ( int len )
  {
    setHeader("Content-Length",String.valueOf(len));
  }

  public void setContentType ( String type )
  {
    setHeader("Content-Type",type);
  }

  protected String getContentType ()
  {
    return(getHeader("Content-Type"));
  }

  protected int getContentLength ()
  {
    String contentLength = getHeader("Content-Length");
    // Returns -1 when the header is absent or not an integer.
    if (contentLength == null)
      return(-1);
    try
    {
      return(Integer.parseInt(contentLength));
    }
    catch (NumberFormatException ex)
    {
      return(-1);
    }
  }

  public void setBufferSize ( int size )
  {
    // The size can change only before any output is chosen or written, which is also when
    // initOutputStream applies it.
    if ((responseOutputStream.getBytesWritten() > 0) || (headersSent) || (whichOutputStream != NONE))
      throw new IllegalStateException(iws.local_strings.getLocalString("err.has_already_been_used","OutputStream"));
    if (handler.in_servlet_chain)
      return;
    if (bufsize != size)
    {
      // The buffer only grows: asking for less than the current size keeps the current size.
      if (size < bufsize)
        size = bufsize;
      bufsize = size;
    }
  }

  public int getBufferSize ()
  {
    // Inside a chain this is the number of bytes buffered so far, not a capacity.
    if (handler.in_servlet_chain)
    {
      ByteArrayOutputStream baos = (ByteArrayOutputStream) responseOutputStream.getOutputStream();
      return(baos.size());
    }
    else
      return(bufsize);
  }

  public void reset ()
  {
    if (headersSent)
      throw new IllegalStateException(iws.local_strings.getLocalString("err.have_already_been_sent","Headers"));

    // Outside a servlet chain the headers, cookies and status start anew
    if (!handler.in_servlet_chain)
    {
      headers.clear();
      cookies.removeAllElements();
      iStatus = HttpServletResponse.SC_OK;
    }
    resetServletChain();
  }

  /**
   * Leaving a chain flushes pending output, drops Content-Length, clears headersSent, empties the
   * in-memory buffer and restarts the stream on it.
   */
  private void resetServletChain ()
  {
    if (handler.in_servlet_chain)
    {
      try
      {
        responseOutputStream.flush();
      }
      catch (Exception ex) { }

      headers.remove("Content-Length");

      handler.in_servlet_chain = false;
      headersSent = false;
      ByteArrayOutputStream baos = (ByteArrayOutputStream) responseOutputStream.getOutputStream();
      baos.reset();
      responseOutputStream._init(baos);
    }
  }

  public boolean isCommitted ()
  {
    return(headersSent);
  }

  public void flushBuffer () throws IOException
  {
    flush();
  }

  public void setLocale ( Locale l )
  {
    locale = l;
    String contentType = getContentType();
    // Without a content type the locale alone is kept; getCharacterEncoding reads it
    if (contentType == null)
      return;
    int index = contentType.indexOf("charset=");

    // With no charset parameter, one is appended from the locale: "text/html" becomes "text/html;
    // charset=" plus the charset getCharacterEncoding finds.
    if (index == -1)
      contentType = contentType + "; charset=" + getCharacterEncoding();
    else
      contentType = contentType.substring(0,index + "charset=".length()) + getCharacterEncoding();

    setContentType(contentType);
  }

  public Locale getLocale ()
  {
    return(locale);
  }

  /**
   * Removes every pending cookie with this name. j stays put after a removal, so removing A from
   * [A,B,A] leaves [B] after three passes.
   */
  protected void removeCookie ( String name )
  {
    int size = cookies.size();
    for (int i = 0, j = 0; i < size; i++)
    {
      if (((Cookie) cookies.elementAt(j)).getName().equals(name))
        cookies.removeElementAt(j);
      else
        j++;
    }
  }

  /**
   * Drops any pending cookie of that name. If the client sent a non-empty one, it queues an empty
   * cookie with max age 0 that carries the configured domain, path and secure flag, so the client
   * deletes it.
   */
  private void removeSessionCookie ( String cookieName )
  {
    removeCookie(cookieName);

    Cookie cookie = Utils.extractCookie(handler.request.cookies,cookieName);
    if ((cookie != null) && (cookie.getValue().length() > 0))
    {
      cookie = new Cookie(cookieName,"");
      cookie.setMaxAge(0);

      if (iws.sessionDomain != null)
        cookie.setDomain(iws.sessionDomain);

      if (iws.sessionPath != null)
      {
        String path = iws.sessionPath;
        // Both %base_uri% and %request_uri% take the request URI.
        path = DString.replace(path,"%base_uri%",handler.request.getRequestURI());
        path = DString.replace(path,"%request_uri%",handler.request.getRequestURI());
        path = DString.replace(path,"%script_name%",handler.request.getServletPath());
        path = DString.replace(path,"%servlet_context_path%",handler.request.getContextPath());

        cookie.setPath(path);
      }

      cookie.setSecure(iws.sessionSecure);
      cookies.addElement(cookie);
    }
  }

  /**
   * Errors from closing the stream are ignored.
   */
  protected void close ()
  {
    if (responseOutputStream != null)
    {
      try
      {
        responseOutputStream._close();
      }
      catch (Exception e) { }
    }
  }

}
