/*
 * HttpSessionContext returned by Session.getSessionContext: it lists no session ids and finds no
 * session for any id.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class SessionContext implements
    HttpSessionContext {
  private static final String COPYRIGHT =
      "Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

  public Enumeration getIds() {
    return new Vector(0).elements();
  }

  public HttpSession getSession(String id) {
    return null;
  }
}
