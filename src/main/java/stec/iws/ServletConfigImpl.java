/*
 * Serves a servlet's name, context and init parameters, reading the parameters from a Hashtable
 * that maps each name to a String array.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletConfigImpl implements ServletConfig {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

	protected String name;
	protected ServletContextImpl context;
	protected Hashtable args;

	public ServletConfigImpl(String name, ServletContextImpl context, Hashtable args) {
		this.name = name;
		this.context = context;
		this.args = args;
	}

	/**
	 * Returns only the first value of the stored array, or null when the name is absent.
	 */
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

	public ServletContext getServletContext() {
		return context;
	}

	public String getServletName() {
		return name;
	}
}
