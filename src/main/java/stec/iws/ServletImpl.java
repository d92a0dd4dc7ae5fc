/*
 * Pairs one shared servlet object with a new config bound to the given context, so one servlet can
 * be handed out with a different context each time.
 */
package stec.iws;

import javax.servlet.Servlet;

public class ServletImpl {

	private final static String COPYRIGHT = "Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

	protected Servlet servlet;
	protected ServletConfigImpl config;

	public ServletImpl(ServletInstance instance, ServletContextImpl context) {
		this.servlet = instance.servlet;
		this.config = new ServletConfigImpl(instance.name, context, instance.parameters);
	}
}
