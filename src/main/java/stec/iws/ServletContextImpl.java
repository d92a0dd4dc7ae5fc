/*
 * Holds one servlet context: its attributes, init parameters, a sessions table and the URI prefix
 * it is mounted at. The constructor creates a temp directory under the context directory, stores
 * it as an attribute and loads saved sessions, and destroy unloads them again. Dispatchers are
 * resolved by joining the context URI with the target, splitting off the query string, and asking
 * ServletManager first for an extension filter and then for a servlet alias. Lookup failures
 * surface as null rather than exceptions.
 */
package stec.iws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ServletContextImpl implements ServletContext {

	protected Hashtable sessions;
	protected String name;
	protected String uri;
	protected Hashtable args;
	protected Hashtable attributes;

	/**
	 * Creating a context has side effects: the temp directory is created if missing, and the
	 * session store is asked to load this context.
	 */
	public ServletContextImpl(String name, String uri, Hashtable args) throws Exception {
		this.name = name;
		this.uri = uri;
		this.args = args;

		sessions = new Hashtable();
		attributes = new Hashtable();

		String path = Utils.concatPaths(Utils.concatPaths(iws.contextdir, name), Utils.normalizeURI("./temp"));
		File tempdir = new File(path);
		if (!tempdir.exists()) {
			tempdir.mkdirs();
		}
		attributes.put(Constants.SERVLET_CONTEXT_TEMPDIR_ID, tempdir);

		// Runs last because the store receives this object, and the sessions and attributes tables
		// exist by then.
		iws.sessionStore.load(this);
	}

	public ServletContext getServletContext() {
		return this;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void setAttribute(String name, Object obj) {
		attributes.put(name, obj);
	}

	public String getInitParameter(String name) {
		Object o = args.get(name);
		if (o == null)
			return null;
		return (((String[]) o)[0]);
	}

	public String[] getInitParameterValues(String name) {
		Object o = args.get(name);
		if (o == null)
			return null;
		return (String[]) o;
	}

	public Enumeration getInitParameterNames() {
		return args.keys();
	}

	public ServletContext getContext(String path) {
		try {
			// Any failure in the lookup, such as an alias naming an unknown context, becomes null.
			return ServletContextManager.getServletContext(path);
		} catch (Exception e) {
			return null;
		}
	}

	public int getMajorVersion() {
		return Constants.MAJOR_VERSION;
	}

	public int getMinorVersion() {
		return Constants.MINOR_VERSION;
	}

	public String getMimeType(String file) {
		return iws.getMimeType(file);
	}

	public String getRealPath(String path) {
		try {
			// Resolves the path relative to this context's URI and then maps it to a file path; an
			// IOException gives null.
			path = Utils.concatURIs(uri, Utils.normalizeURI(path));
			return Utils.translatePath("*", path);
		} catch (IOException e) {
			return null;
		}
	}

	public RequestDispatcher getRequestDispatcher(String uri) {
		return getRequestDispatcher("*", uri);
	}

	public RequestDispatcher getRequestDispatcher(String host, String uri) {
		try {
			RequestDispatcherImpl rd = new RequestDispatcherImpl();
			rd.raw_request_uri = Utils.concatURIs(this.uri, uri);
			// If raw_request_uri is "/app/s?a=1", request_uri becomes "/app/s" and query_string
			// becomes "a=1"; without '?', query_string is null.
			int qs_delim = rd.raw_request_uri.indexOf('?');
			if (qs_delim == -1) {
				rd.request_uri = rd.raw_request_uri;
				rd.query_string = null;
			} else {
				rd.request_uri = rd.raw_request_uri.substring(0, qs_delim);
				rd.query_string = rd.raw_request_uri.substring(qs_delim + 1);
			}
			rd.script_name = Utils.decodeURL(Utils.normalizeURI(rd.request_uri));

			// Extension filters are checked before servlet aliases, so a matching filter wins even
			// when a servlet alias also covers the URI.
			String filter = ServletManager.findFilter(rd.script_name);
			if (filter != null) {
				if (rd.script_name.length() == filter.length()) {
					rd.path_info = null;
				} else {
					// path_info is what follows the matched prefix, forced to start with '/'; for
					// script "/s/a/b" matched at "/s/", the rest "a/b" becomes "/a/b".
					rd.path_info = rd.script_name.substring(filter.length());
					if (rd.path_info.charAt(0) != '/')
						rd.path_info = "/" + rd.path_info;
				}
				rd.script_name = filter;
				String s = ServletManager.getFilter(filter);
				if (s == null)
					return null;
				rd.servlet_instance = ServletManager.loadServlet(this, s);
				if (rd.servlet_instance == null)
					return null;
				return rd;
			}

			// Reached only when no filter matched; the matched alias prefix becomes script_name
			// and the remainder path_info.
			String servlet = ServletManager.findServlet(rd.script_name);
			if (servlet != null) {
				if (rd.script_name.length() == servlet.length()) {
					rd.path_info = null;
				} else {
					rd.path_info = rd.script_name.substring(servlet.length());
					if (rd.path_info.charAt(0) != '/')
						rd.path_info = "/" + rd.path_info;
				}
				rd.script_name = servlet;
				String s = ServletManager.getServlet(rd.script_name);
				if (s == null)
					return null;
				rd.servlet_instance = ServletManager.loadServlet(this, s);
				if (rd.servlet_instance == null)
					return null;
				return rd;
			}
		} catch (Exception e) {
		}
		// Returned when nothing matched, when no servlet could be loaded, or when any step threw.
		return null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return getNamedDispatcher("*", name);
	}

	/**
	 * The name is used both as the URI suffix and as the servlet name to load, and path_info is
	 * always null.
	 */
	public RequestDispatcher getNamedDispatcher(String host, String name) {
		try {
			RequestDispatcherImpl rd = new RequestDispatcherImpl();
			rd.raw_request_uri = Utils.concatURIs(this.uri, name);
			rd.request_uri = rd.raw_request_uri;
			rd.path_info = null;
			rd.script_name = rd.request_uri;
			rd.servlet_instance = ServletManager.loadServlet(this, name);
			if (rd.servlet_instance == null)
				return null;
			return rd;
		} catch (Exception e) {
			return null;
		}
	}

	public URL getResource(String path) throws MalformedURLException {
		path = getRealPath(path);
		// Builds a file URL from the real path, so resources are read straight from disk.
		return new URL("file", null, -1, path);
	}

	public InputStream getResourceAsStream(String path) {
		// Any failure, including a missing file, gives null instead of an exception.
		try {
			URL url = getResource(path);
			return url.openStream();
		} catch (Exception e) {
		}
		return null;
	}

	public String getServerInfo() {
		return "";
	}

	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	public Enumeration getServletNames() {
		return new Vector(0).elements();
	}

	public Enumeration getServlets() {
		return new Vector(0).elements();
	}

	public void log(Exception exception, String msg) {
		iws.logger.log(exception, msg);
	}

	public void log(String message, Throwable throwable) {
		iws.logger.log(throwable, message);
	}

	public void log(String message) {
		iws.logger.log(message);
	}

	/**
	 * Errors while unloading sessions are logged, not thrown.
	 */
	public void destroy() {
		try {
			if (iws.sessionStore != null)
				iws.sessionStore.unload(this);
		} catch (Exception e) {
			iws.logger.log(iws.local_strings.getLocalString("err.error_while_unloading_context", name, e.getMessage()));
		}
	}

	public Enumeration getSessions() {
		return sessions.elements();
	}

	public String getName() {
		return name;
	}

	public String getURI() {
		return uri;
	}
}
