/*
 * Runs one pooled worker thread that serves the HTTP connections handed over by setSocket. run
 * waits for a socket, serveConnection loops over the requests kept alive on it, and service picks
 * the context, session, realm and servlet for each request. The Request and Response objects and
 * the per-request fields are reset before every request rather than rebuilt. With servlet
 * chaining, runChain swaps the response stream for a buffer and feeds each output to the next
 * servlet as its body. When the connection ends, the handler lowers iws.usedConnections and puts
 * itself back in iws.threads, under that vector's lock.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.net.Codecs;

/**
 * <b>RequestHandler</b> serves the requests of one connection at a time.
 * Each handler thread waits until <code>iws.run</code> hands it a socket,
 * serves the requests on that connection, then returns itself to
 * <code>iws.threads</code>.
 */
public class RequestHandler implements Runnable
{
  /** The connection being served, or null while idle. */
  protected Socket socket;

  /** The request and response objects, reused for every request. */
  protected Request request;
  protected Response response;

  /** The servlet context and servlet of the current request. */
  protected ServletContextImpl servlet_context;
  protected ServletImpl servlet_instance;

  /** The realm controlling the current request, if any. */
  protected Realm realm_instance;
  /**
   * True once the realm accepted the client's name and password. It is cleared, like the realm and
   * servlet fields, before each request.
   */
  protected boolean isAuthenticated;

  /** Whether the connection stays open after the current request. */
  protected boolean keepAlive;

  /** Set while a servlet's output is buffered for the next servlet of a chain. */
  protected boolean in_servlet_chain;

  /** Copies of the bytes read and sent when iws.ini has debug=y. */
  protected OutputStream debug_log_request_os, debug_log_response_os;

  public RequestHandler()
  {
    // Built once per handler and reused: their init calls bind them to each new socket, and
    // _wrapup runs after every request.
    request = new Request (this);
    response = new Response (this);
  }

  /**
   * Hands a connection to this handler and wakes it up.
   */
  protected synchronized void setSocket (Socket s)
  {
    // The handler must be idle when this is called. Holding this lock is what allows notify, which
    // wakes run from its wait.
    socket = s;
    notify();
  }

  public void run()
  {
    while (true)
    {
      // Wait for a connection; the wait is cut short now and then to see a shutdown
      synchronized (this)
      {
        // The loop ends on a socket or on shutdown; a timed-out wait or an interrupt without
        // either just waits again.
        while (socket == null && !iws.shutdown)
        {
          try
          {
            wait (Constants.SECOND);
          }
          catch (InterruptedException e)
          {
          }
        }
      }

      // If the socket is still null here, the server is shutting down, so the thread ends.
      if (socket == null)
      {
        return;
      }

      try
      {
        serveConnection();
      }
      catch (Throwable t)
      {
        if (!iws.ignoreException (t))
        {
          iws.log (t);
        }
      }
      finally
      {
        // This cleanup runs even after a failure, so a broken connection never keeps the handler
        // out of the idle list.
        closeDebugLogs();
        request.close();
        response.close();

        try
        {
          socket.close();
        }
        catch (Exception e)
        {
        }

        // Back to the idle handlers
        synchronized (iws.threads)
        {
          // These three changes are made together under the iws.threads lock, so other code
          // holding that lock never sees the handler idle with a socket still set or the count not
          // yet lowered.
          socket = null;
          iws.usedConnections--;
          iws.threads.addElement (this);
        }
      }
    }
  } // run

  /**
   * Serves the requests of one connection until it is to be closed.
   */
  private void serveConnection() throws Exception
  {
    // A timeout of zero or less means no read timeout, since Socket treats 0 as infinite.
    socket.setSoTimeout (iws.timeout > 0 ? iws.timeout : 0);
    request.init (socket);
    response.init (socket);

    // Counts the requests begun on this connection; it picks the timeout and enforces
    // keep_alive_requests.
    int count = 0;

    do
    {
      // A connection kept alive waits keep_alive_timeout for its next request
      if (count > 0)
      {
        socket.setSoTimeout (iws.keepAliveTimeoutMillis > 0 ? iws.keepAliveTimeoutMillis : 0);
      }

      if (iws.debug)
      {
        long n;

        // The number is taken under the class lock so concurrent handlers never share a dump
        // number. The req and res files of one request carry the same n.
        synchronized (iws.class)
        {
          n = ++iws.debug_log_request_counter;
        }

        debug_log_request_os = iws.openDebugLog ("req", n);
        debug_log_response_os = iws.openDebugLog ("res", n);
      }

      // Per-request state starts over so nothing from the previous request on this connection
      // carries into this one.
      response.setStatus (HttpServletResponse.SC_OK);
      keepAlive = false;
      isAuthenticated = false;
      realm_instance = null;
      servlet_context = null;
      servlet_instance = null;

      long start = System.currentTimeMillis();
      // The byte counter keeps growing over the whole connection, so the access log takes this
      // request's bytes as the difference from this snapshot.
      long bytesRead = request.requestInputStream.getBytesRead();
      boolean valid = true;

      try
      {
        // 0 or -1: no request came, the connection ends
        if (request.getRequest() <= 0)
        {
          return;
        }
      }
      catch (Exception e)
      {
        // getRequest sets 413 or 414 before it throws; anything else is a bad request
        valid = false;

        if (response.iStatus < 400)
        {
          response.setStatus (HttpServletResponse.SC_BAD_REQUEST);
        }
      }

      // The request line has arrived, so from the second request on the normal timeout replaces
      // the keep-alive one. On the first pass count is 0 and the normal timeout is already set.
      if (count++ > 0)
      {
        socket.setSoTimeout (iws.timeout > 0 ? iws.timeout : 0);
      }

      if (valid)
      {
        // HTTP/1.1 is persistent unless the client closes; HTTP/1.0 only on request
        String connection = request.getHeader ("Connection");

        if ("HTTP/1.1".equals (request.server_protocol))
        {
          keepAlive = !"close".equalsIgnoreCase (connection);
        }
        else
        {
          keepAlive = "Keep-Alive".equalsIgnoreCase (connection);
        }

        // Example: with keep_alive_requests=3, the third request makes count 3, so the connection
        // closes after it. A value of -1 means no limit, and keep-alive switched off server-wide
        // overrides the client.
        if (!iws.keepAlive || (iws.keepAliveRequests != -1 && count >= iws.keepAliveRequests))
        {
          keepAlive = false;
        }

        try
        {
          service();
        }
        catch (Throwable t)
        {
          // A failing servlet becomes an error response instead of ending the connection loop.
          response.sendError (t);
        }

        // Skip what the servlet left unread of the request body
        while (request.requestInputStream.skip (request.requestInputStream.getBytesAvailable()) > 0)
        {
        }
      }
      else
      {
        // keepAlive is still false here, so the connection closes after the error page.
        response.sendError (response.iStatus);
      }

      // Every request, error responses included, is flushed and logged before the next one is
      // read.
      response.flush();
      logAccess (start, request.requestInputStream.getBytesRead() - bytesRead);

      request._wrapup();
      response._wrapup();
      // Closing the dumps here gives each request on the connection its own pair of files.
      closeDebugLogs();
    }
    while (keepAlive && !iws.shutdown);
  } // serveConnection

  /**
   * Finds the servlet context and the servlet for the request and runs it.
   */
  private void service() throws Exception
  {
    // The context must be known before findSession, which looks the session up within it.
    servlet_context = ServletContextManager.getServletContext (request.script_name);
    findSession();

    if (iws.security && !authorize())
    {
      return;
    }

    // The dispatcher takes the URI relative to the context
    String uri = request.raw_request_uri;

    // Example: with context uri /app, /app/x.html becomes /x.html; a URI outside the context
    // prefix is passed whole.
    if (uri.startsWith (servlet_context.uri))
    {
      uri = uri.substring (servlet_context.uri.length());
    }

    RequestDispatcherImpl rd = (RequestDispatcherImpl) servlet_context.getRequestDispatcher (request.server_name, uri);

    if (rd == null)
    {
      response.sendError (HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Recorded before dispatch; runChain updates it as each chained servlet takes over.
    servlet_instance = rd.servlet_instance;

    if (iws.servlet_chaining)
    {
      runChain (rd);
    }
    else
    {
      rd.dispatcher (request, response);
    }

    // An invalidated session is not saved.
    if (request.session != null && request.session.isValid())
    {
      iws.sessionStore.saveSession (request.session, false);
    }
  } // service

  /**
   * Runs the servlet with its output buffered; while the output's content
   * type has a mime: alias, the servlet of that alias takes the output as its
   * request body. The last output goes to the client with its length.
   */
  private void runChain (RequestDispatcherImpl rd) throws Exception
  {
    // The socket-bound output and the original body stream are kept so both can be restored after
    // the chain.
    OutputStream out = response.responseOutputStream.getOutputStream();
    RequestInputStream in = request.requestInputStream;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    response.responseOutputStream._init (buffer);
    in_servlet_chain = true;

    try
    {
      rd.dispatcher (request, response);

      while (in_servlet_chain && response.getContentType() != null)
      {
        // The content type is looked up as a mime: alias. If there is no alias or no loadable
        // servlet, the chain ends and the current buffer is the final output.
        String name = ServletManager.getMime (response.getContentType());
        ServletImpl next = (name == null) ? null : ServletManager.loadServlet (servlet_context, name);

        if (next == null)
        {
          break;
        }

        // Flushing pushes any pending writer output into the buffer before its bytes are taken.
        response.flush();
        byte[] data = buffer.toByteArray();
        buffer.reset();

        // The next servlet reads the previous output as its request body, with matching length and
        // type headers. The reader, the stream choice and the parsed parameters are cleared so
        // they are rebuilt from the new body.
        request.requestInputStream = new RequestInputStream (request);
        request.requestInputStream._init (new ByteArrayInputStream (data));
        request.requestInputStream.setBytesAvailable (data.length);
        request.setHeader ("Content-Length", String.valueOf (data.length));
        request.setHeader ("Content-Type", response.getContentType());
        request.whichInputStream = Request.NONE;
        request.servletReader = null;
        request.params = null;

        // The response starts over for the next servlet: its headers are dropped, and it may again
        // choose a writer or a stream.
        response.headers.clear();
        response.whichOutputStream = Response.NONE;
        response.responseWriter = null;

        servlet_instance = next;
        next.servlet.service (request, response);
      }
    }
    catch (Throwable t)
    {
      response.sendError (t);
    }
    finally
    {
      // Restored even on failure, so the body draining in serveConnection reads the socket and not
      // the chain's buffered data.
      request.requestInputStream = in;
    }

    // Otherwise an error page left the chain and stands whole, headers included, in the buffer
    if (in_servlet_chain)
    {
      response.flush();
      in_servlet_chain = false;
      // The final length is only known once the chain ends, so the Content-Length set here matches
      // the whole body.
      response.setContentLength (buffer.size());
    }

    // Output is pointed back at the socket before the buffer is copied to it.
    response.responseOutputStream._init (out);
    response.responseOutputStream.write (buffer.toByteArray());
  } // runChain

  /**
   * Asks the realm that controls the request's path, if any, to let the
   * client in, with HTTP Basic authentication.
   *
   * @return      false when an error page (401, 403 or 500) was sent instead.
   */
  private boolean authorize() throws Exception
  {
    // Realms are matched by path, and a path that no realm controls needs no credentials.
    String realm_name = RealmManager.getRealm (request.script_name);

    if (realm_name == null)
    {
      return (true);
    }

    realm_instance = RealmManager.loadRealm (realm_name);

    if (realm_instance == null)
    {
      response.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return (false);
    }

    String authorization = request.getHeader ("Authorization");
    // The scheme name plus one space is matched case-insensitively at the start of the header.
    String scheme = Constants.DEFAULT_AUTHENTICATION_SCHEME + " ";

    if (authorization != null && authorization.regionMatches (true, 0, scheme, 0, scheme.length()))
    {
      // Example: decoded credentials a:b:c give user a and password b:c, because the split is at
      // the first colon. Without a colon, the whole string is the user and the password is empty.
      String credentials = Codecs.base64Decode (authorization.substring (scheme.length()).trim());
      int i = credentials.indexOf (':');

      request.auth_type = Constants.DEFAULT_AUTHENTICATION_SCHEME;
      request.auth_user = (i == -1) ? credentials : credentials.substring (0, i);
      request.auth_password = (i == -1) ? "" : credentials.substring (i + 1);
    }

    // The computer check comes first and runs even without credentials; its refusal is a 403 that
    // no password can lift.
    if (realm_instance.authenticateComputer (request.auth_user, request.auth_password,
        request.remote_addr, request.server_name) == Constants.ERROR)
    {
      response.sendError (HttpServletResponse.SC_FORBIDDEN);
      return (false);
    }

    // When auth_user is null, no user check is made and the challenge below is sent.
    if (request.auth_user != null && realm_instance.authenticateUser (request.auth_user,
        request.auth_password, request.remote_addr, request.server_name))
    {
      isAuthenticated = true;
      request.setHeader ("Remote-User", request.auth_user);
      return (true);
    }

    // The challenge names the realm so the client knows which credentials to send.
    response.setHeader ("WWW-Authenticate", scheme + "realm=\"" + realm_name + "\"");
    response.sendError (HttpServletResponse.SC_UNAUTHORIZED);
    return (false);
  } // authorize

  /**
   * Takes up the session whose id the client sent, in a cookie or in the URL.
   */
  private void findSession() throws Exception
  {
    String id = null;

    if (iws.sessionSource == Constants.SESSION_SOURCE_COOKIE)
    {
      Cookie cookie = Utils.extractCookie (request.cookies, iws.sessionName);

      if (cookie != null)
      {
        id = cookie.getValue();
      }
    }
    else if (request.query_string != null)
    {
      // Only the first value of the session parameter counts.
      String[] values = (String[]) Utils.decodeParameters (request.query_string).get (iws.sessionName);

      if (values != null)
      {
        id = values[0];
      }
    }

    // A missing or empty id leaves the request without a session and its sessionSource untouched.
    if (id == null || id.length() == 0)
    {
      return;
    }

    // The source is recorded even when the id turns out to be unknown or stale.
    request.sessionSource = iws.sessionSource;

    Session session = iws.sessionStore.getSession (servlet_context, id);

    // A session is only used from the address it was made for, if so configured
    if (session != null && session.isValid()
        && (!iws.sessionCheckIpAddress || socket.getInetAddress().equals (session.remote_address)))
    {
      // The session is marked as accessed before the request takes it.
      session.access();
      request.session = session;
    }
  } // findSession

  /**
   * Closes the debug dumps of a request, if any.
   */
  private void closeDebugLogs()
  {
    try
    {
      if (debug_log_request_os != null)
      {
        debug_log_request_os.close();
      }

      if (debug_log_response_os != null)
      {
        debug_log_response_os.close();
      }
    }
    catch (Exception e)
    {
      iws.log (e);
    }

    // Cleared even when a close fails, so the next request never writes into an old dump. A second
    // call, as from run, does nothing.
    debug_log_request_os = null;
    debug_log_response_os = null;
  } // closeDebugLogs

  /**
   * Passes one access log entry for the request to the logger.
   */
  private void logAccess (long start, long requestLength)
  {
    // Read once so the null check and the log call see the same logger.
    Logger logger = iws.logger;

    // The logger is gone once the server has stopped
    if (logger == null)
    {
      return;
    }

    AccessLogEntry entry = new AccessLogEntry();

    entry.timestamp = start;
    entry.remoteAddress = request.remote_addr;
    entry.remoteHost = request.remote_host;
    entry.remoteUser = request.getRemoteUser();
    entry.host = request.server_name;
    entry.port = request.server_port;
    entry.localAddress = request.local_addr;
    entry.contentLength = request.getContentLength();
    entry.requestLength = requestLength;
    entry.responseTime = System.currentTimeMillis() - start;
    entry.statusCode = response.iStatus;
    // errorCode is the status for 400 and above, otherwise -1: a 302 gives -1 and a 404 gives 404.
    entry.errorCode = (response.iStatus >= 400) ? response.iStatus : -1;
    entry.requestMethod = request.request_method;
    entry.requestURI = request.raw_request_uri;
    entry.baseURI = request.request_uri;
    entry.queryString = request.query_string;
    entry.userAgent = request.getHeader ("User-Agent");
    entry.referer = request.getHeader ("Referer");
    entry.protocol = request.server_protocol;
    entry.serverService = Constants.SERVER_SERVICE;

    logger.log (entry);
  } // logAccess
} // RequestHandler
