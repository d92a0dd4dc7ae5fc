/*
 * Loads servlets and resolves URIs to servlets, filters and MIME aliases, keeping static tables of
 * loaded instances and of servlets marked unavailable. loadServlet works under the lock on
 * servlet_instances: it refuses servlets still unavailable, reuses a cached instance, or else
 * instantiates the configured class, runs init and caches it. The find and get methods share one
 * upward walk over a URI, trying the alias table at each level; the find variants return the
 * matched prefix and the get variants the configured name.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

public class ServletManager {

	protected static Hashtable unavailable_servlets;
	protected static Hashtable servlet_instances;

	static {
		unavailable_servlets = new Hashtable();
		servlet_instances = new Hashtable();
	}

	protected static ServletImpl loadServlet(ServletContextImpl context, String name, Hashtable args) throws Exception {
		ServletInstance instance;

		synchronized (servlet_instances) {

			Object o = unavailable_servlets.get(name);
			if (o != null) {
				// A value of -1 means permanently unavailable, 0 means the delay has passed so the
				// entry is dropped and loading goes on, and any other value is the number of
				// seconds left.
				int code = ((Delay) o).getSecondsRemaining();
				if (code != 0) {
					if (code == -1)
						throw new UnavailableException(iws.local_strings.getLocalString("err.is_permanently_unavailable", "Servlet", name));
					else
						throw new UnavailableException(iws.local_strings.getLocalString("err.is_unavailable", "Servlet", String.valueOf(code), name), code);
				}
				unavailable_servlets.remove(name);
			}

			o = servlet_instances.get(name);
			// A cached instance is reused without rerunning init, and args are not applied to it.
			if (o != null) {
				instance = (ServletInstance) o;
				return new ServletImpl(instance, context);
			}

			o = iws.servlets.get(name);
			if (o == null)
				return null;

			// Class name may carry init parameters after a '?'
			String className = (String) o;
			Hashtable parameters;
			int question_mark = className.indexOf('?');
			if (question_mark == -1) {
				parameters = new Hashtable();
			} else {
				parameters = Utils.decodeParameters(className.substring(question_mark + 1));
				className = className.substring(0, question_mark);
			}
			// Extra args are merged into the parameters taken from the configured class entry.
			if (args != null)
				parameters = Utils.mergeParameters(parameters, args);

			// The class needs a public no-argument constructor and must implement Servlet, or the
			// cast fails.
			Class c = Class.forName(className);

			instance = new ServletInstance(name, (Servlet) c.newInstance(), parameters);
			ServletImpl servlet = new ServletImpl(instance, context);

			try {
				servlet.servlet.init(servlet.config);
			} catch (UnavailableException e) {
				unavailable_servlets.put(name, new Delay(e.getUnavailableSeconds()));
				throw e;
			}

			// Caching happens only after init succeeds, so a failed init leaves nothing cached.
			servlet_instances.put(name, instance);

			return servlet;
		}
	}

	public static ServletImpl loadServlet(ServletContextImpl context, String name) throws Exception {
		return loadServlet(context, name, null);
	}

	/**
	 * Does nothing when the servlet is not loaded; otherwise it drops it from the cache and calls
	 * destroy.
	 */
	public static void unloadServlet(ServletContextImpl context, String name) {
		Object o = servlet_instances.remove(name);
		if (o == null)
			return;
		ServletInstance instance = (ServletInstance) o;
		ServletImpl servlet = new ServletImpl(instance, context);
		servlet.servlet.destroy();
	}

	public static boolean isServletLoaded(String name) {
		return servlet_instances.containsKey(name);
	}

	/**
	 * Calls destroy on every cached servlet but leaves the entries in the table; a failing destroy
	 * is logged and the others still run.
	 */
	protected static void destroyServlets(ServletContextImpl context) {
		if (servlet_instances == null)
			return;
		synchronized (servlet_instances) {
			Enumeration e = servlet_instances.elements();
			while (e.hasMoreElements()) {
				try {
					ServletInstance instance = (ServletInstance) e.nextElement();
					ServletImpl s = new ServletImpl(instance, context);
					s.servlet.destroy();
				} catch (Exception exception) {
					iws.logger.log(exception);
				}
			}
		}
	}

	/**
	 * For "/s/a/b" the lookups are "/s/a/b", "/s/a/", "/s/a", "/s/", and so on; it returns the
	 * first of these whose alias has the servlet type.
	 */
	protected static String findServlet(String uri) {
		Object o;
		while (true) {
			o = iws.aliases.get(uri);
			if (o != null) {
				String s = (String) o;
				if (s.startsWith(Constants.SERVLET_TYPE))
					return uri;
			}
			if (uri.endsWith("/")) {
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			if (uri.lastIndexOf('/') == -1)
				return null;
			uri = uri.substring(0, uri.lastIndexOf('/') + 1);
		}
	}

	/**
	 * Walks the URI the same way as findServlet, but returns the servlet name after the type
	 * prefix instead of the matched URI.
	 */
	protected static String getServlet(String uri) {
		String name;
		Object o;

		while (true) {
			o = iws.aliases.get(uri);
			if (o != null) {
				name = (String) o;
				if (name.startsWith(Constants.SERVLET_TYPE)) {
					name = name.substring(Constants.SERVLET_TYPE.length());
					return name;
				}
			}
			if (uri.endsWith("/")) {
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			if (uri.lastIndexOf('/') == -1)
				return null;
			uri = uri.substring(0, uri.lastIndexOf('/') + 1);
		}
	}

	// Looks up the alias for the lower-cased file extension, or "." when there is none
	private static String getExtensionAlias(String uri) {
		String suffix;

		// The last dot anywhere in the URI is used, so "/a/B.JSP" gives ".jsp" but "/v1.2/x" gives
		// ".2/x".
		int index = uri.lastIndexOf('.');
		if (index == -1)
			suffix = ".";
		else
			suffix = uri.substring(index).toLowerCase();

		Object o = iws.aliases.get(suffix);
		if (o == null)
			return null;

		return (String) o;
	}

	/**
	 * Walks up the URI testing the extension at each level; for "/x/y.jsp/extra" the first test
	 * sees ".jsp/extra", and after trimming to "/x/y.jsp" it sees ".jsp".
	 */
	protected static String findFilter(String uri) {
		Object o;

		while (true) {
			o = getExtensionAlias(uri);
			if (o != null) {
				String s = (String) o;
				if (s.startsWith(Constants.FILTER_TYPE))
					return uri;
			}

			if (uri.endsWith("/")) {
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			if (uri.lastIndexOf('/') == -1)
				return null;
			uri = uri.substring(0, uri.lastIndexOf('/') + 1);
		}
	}

	/**
	 * Uses the same walk as findFilter but returns the filter's name after the type prefix.
	 */
	protected static String getFilter(String uri) {
		Object o;

		while (true) {
			o = getExtensionAlias(uri);
			if (o != null) {
				String s = (String) o;
				if (s.startsWith(Constants.FILTER_TYPE))
					return s.substring(Constants.FILTER_TYPE.length());
			}

			if (uri.endsWith("/")) {
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			if (uri.lastIndexOf('/') == -1)
				return null;
			uri = uri.substring(0, uri.lastIndexOf('/') + 1);
		}
	}

	/**
	 * Looks up the exact URI with no upward walk, and returns null unless the alias has the MIME
	 * type prefix.
	 */
	protected static String getMime(String uri) {
		Object o = iws.aliases.get(uri);
		if (o == null)
			return null;

		if (!((String) o).startsWith(Constants.MIME_TYPE))
			return null;

		return ((String) o).substring(Constants.MIME_TYPE.length());
	}

}
