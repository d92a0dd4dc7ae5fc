/*
 * Keeps a static registry of servlet contexts keyed by name and maps request paths to them.
 * getServletContext walks a path upward through the alias table until an alias of the context type
 * is found, then createServletContext returns the registered context or builds and registers it.
 * Both are synchronized on the class, so each name yields one context.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

public class ServletContextManager {

	protected static Hashtable servlet_contexts;

	static {
		servlet_contexts = new Hashtable();
	}

	/**
	 * When the name is already registered the existing context is returned and the path and args
	 * are ignored.
	 */
	private static synchronized ServletContextImpl createServletContext(String name, String path, String _args) throws Exception {
		Object o = servlet_contexts.get(name);
		if (o != null)
			return (ServletContextImpl) o;

		Hashtable args = Utils.decodeParameters(_args);
		ServletContextImpl ctx = new ServletContextImpl(name, path, args);
		servlet_contexts.put(name, ctx);

		return ctx;
	}

	// Walks up the path until a "context:" alias is found, falling back to the "*" alias or the Default context
	public static synchronized ServletContextImpl getServletContext(String path) throws Exception {
		String name;
		String _args;
		Object o;

		// For "/app/page/" the lookups are "/app/page/", "/app/page", "/app/", "/app", "/", and
		// "", after which the fallback runs.
		while (true) {

			o = iws.aliases.get(path);
			if (o != null) {
				name = (String) o;
				if (name.startsWith(Constants.SERVLET_CONTEXT_TYPE)) {
					name = name.substring(Constants.SERVLET_CONTEXT_TYPE.length());

					_args = (String) iws.servlet_contexts.get(name);
					// An alias that names a context with no configuration entry is an error, while
					// the default context below falls back to empty args.
					if (_args == null)
						throw new Exception(iws.local_strings.getLocalString("err.was_not_found", "Servlet Context", name));

					return createServletContext(name, path, _args);
				}
			}

			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
				continue;
			}

			if (path.lastIndexOf('/') == -1) {
				o = iws.aliases.get(Constants.DEFAULT_SERVLET_CONTEXT_ALIAS);
				if (o == null || !((String) o).startsWith(Constants.SERVLET_CONTEXT_TYPE)) {
					name = Constants.DEFAULT_SERVLET_CONTEXT_NAME;
					_args = (String) iws.servlet_contexts.get(name);
					if (_args == null)
						_args = "";
					// Without a usable fallback alias, the built-in default context is used,
					// mounted at the default URI.
					return createServletContext(name, Constants.DEFAULT_SERVLET_CONTEXT_URI, _args);
				}

				name = (String) o;
				if (name.startsWith(Constants.SERVLET_CONTEXT_TYPE)) {
					name = name.substring(Constants.SERVLET_CONTEXT_TYPE.length());
					_args = (String) iws.servlet_contexts.get(name);
					if (_args == null)
						throw new Exception(iws.local_strings.getLocalString("err.was_not_found", "Servlet Context", name));

					return createServletContext(name, Constants.DEFAULT_SERVLET_CONTEXT_URI, _args);
				}
			}

			path = path.substring(0, path.lastIndexOf('/') + 1);
		}
	}

	/**
	 * Removes each context from the registry and then destroys it, which unloads its sessions.
	 */
	protected static synchronized void destroyAllServletContexts() {
		Enumeration e = servlet_contexts.elements();
		while (e.hasMoreElements()) {
			ServletContextImpl ctx = (ServletContextImpl) e.nextElement();
			servlet_contexts.remove(ctx.name);
			ctx.destroy();
		}
	}

	/**
	 * Not synchronized; it enumerates the live table.
	 */
	public static Enumeration getServletContexts() {
		return servlet_contexts.elements();
	}
}
