/*
 * Keeps sessions only in each servlet context's sessions table, keyed by session id; loading,
 * saving and resident removal do nothing. The check pass walks every registered context and each
 * of its sessions, and returns as soon as iws.shutdown is set.
 */
package stec.iws;

import java.util.Enumeration;

public class MemorySessionStore extends SessionStore {

  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Corp. All rights reserved.";

  public void checkSessionStore() throws Exception {
    Enumeration servlet_contexts = ServletContextManager.servlet_contexts.elements();
    while (servlet_contexts.hasMoreElements()) {
      if (iws.shutdown == true)
        return;
      checkServletContext((ServletContextImpl)servlet_contexts.nextElement());
    }
  }

  public void checkServletContext(ServletContextImpl servlet_context) throws Exception {
    Enumeration server_sessions = servlet_context.sessions.elements();
    while (server_sessions.hasMoreElements()) {
      if (iws.shutdown == true)
        return;
      checkSession((Session)server_sessions.nextElement());
    }
  }

  /**
   * Per-session hook that FileSessionStore overrides; here isValid() is called and its result
   * ignored.
   */
  public void checkSession(Session session) throws Exception {
    session.isValid(); 
  }

  public Session getSession(ServletContextImpl servlet_context, String session_id) throws Exception {
    return (Session)servlet_context.sessions.get(session_id);
  }

  public Session createSession(RequestHandler handler) throws Exception {
    Session session = super.createSession(handler);
    // The session built by the base class is registered under its id so that getSession finds it.
    handler.servlet_context.sessions.put(session.id, session);
    return session;
  }

  public void removeSession(Session session) throws Exception {
    session.context.sessions.remove(session.id);
  }

  public void removeResidentSession(Session session) throws Exception {}

  public void load(ServletContextImpl servlet_context) throws Exception {}

  /**
   * Sessions stay in the table; only their data is removed.
   */
  public void unload(ServletContextImpl servlet_context) throws Exception {
    Enumeration sessions = servlet_context.sessions.elements();
    while (sessions.hasMoreElements()) {
      Session session = (Session)sessions.nextElement();
      session.removeSessionData();
    }
  }

  public void saveSession(Session session, boolean in_memory) throws Exception {}

  public boolean isDistributed() { return false; }
}
