package stec.iws;

/**
 * <p>AccessLogEntry.java - This is the base class for the 
 * access log entry.</p>
 *
 * Fields are public with no setters or checks, so the code filling an entry must supply the
 * "-" and -1 placeholders described below itself. Any String field left unset stays null, so
 * formatters cannot rely on the placeholders being present.
 */

public class AccessLogEntry {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    /**
     * timestamp - the time the access was made
     */
    public long timestamp;

    /**
     * remoteAddress - the IP of the remote host or client.
     */
    public String remoteAddress;

    /**
     * remoteHost - the remote host name or "-" if not resolved.
     */
    public String remoteHost;

    /**
     * remoteUser - the authenticated user making this request or "-" if
     * the user was not authenticated.
     */
    public String remoteUser;

    /**
     * host - the IP address that the request was received on.
     */
    public String host;

    /**
     * port - the port that the request was received on.
     */
    public int port;

    /**
     * localAddress - the local host name or "-" if not resolved.
     */
    public String localAddress;

    /**
     * contentLength - the length of the request data for a POST or
     * PUT request.
     */
    public long contentLength;

    /**
     * requestLength - the total length of the request.
     */
    public long requestLength;

    /**
     * responseTime - the total time it took to service the request.
     */
    public long responseTime;

    /**
     * statusCode - the status code for the response.
     */
    public int statusCode;

    /**
     * errorCode - the error code or -1 if the request was successful.
     */
    public int errorCode;

    /**
     * requestMethod - the request method used (GET, POST, PUT, TRACE, OPTIONS,
     * HEAD, DELETE).
     */
    public String requestMethod;

    /**
     * requestURI - the request URI requested.
     */
    public String requestURI;

    /**
     * baseURI - the request base URI requested excluding any query or extra
     * path components.
     */
    public String baseURI;

    /**
     * queryString - the query string portion of the request or "-" if there
     * was none.
     */
    public String queryString;

    /**
     * userAgent - the user agent used to make the request or "-" if none.
     */
    public String userAgent;

    /**
     * referer - the referer or "-" if none.
     */
    public String referer;

    /**
     * protocol - the HTTP protocol used in the request.
     */
    public String protocol;

    /**
     * serverService - the service name on Win32.
     */
    public String serverService;

}
