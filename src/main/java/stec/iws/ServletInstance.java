/*
 * Holds a loaded servlet with its name and init parameters; ServletManager caches one of these per
 * servlet name.
 */
package stec.iws;

import java.util.Hashtable;

import javax.servlet.Servlet;

public class ServletInstance {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

	protected String name;
	protected Servlet servlet;
	protected Hashtable parameters;

	public ServletInstance(String name, Servlet servlet, Hashtable parameters) {
		this.name = name;
		this.servlet = servlet;
		this.parameters = parameters;
	}
}
