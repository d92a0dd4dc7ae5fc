package stec.iws;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

/** an abstract class for session store implementations */
public abstract class SessionStore implements Runnable {
  private Random random = new SecureRandom();
  private Hashtable storeParameters;

  public void init(Hashtable parameters) throws Exception {
    storeParameters = parameters;
  }

  public void destroy() {
  }

  /**
   * This polls the store until shutdown. An interrupt only ends the sleep early, and a failed
   * check is logged without stopping the loop.
   */
  public void run() {
    while (!iws.shutdown) {
      // do checks of the store
      try {
        Thread.sleep(iws.sessionStoreInterval);
      } catch (InterruptedException ie) {
      }

      // This is checked again after sleeping, so no store check runs once shutdown has begun.
      if (iws.shutdown) // if we've exited sleep due to shutting down
        // stop the thread
        break;

      // check the session store
      try {
        checkSessionStore();
      } catch (Exception e) {
        iws.logger.log(e, iws.local_strings.getLocalString("err.error_checking_session_store", e.getMessage()));
      }
    }
  }

  public abstract void checkSessionStore() throws Exception;

  public abstract void checkServletContext(ServletContextImpl context) throws Exception;

  public abstract void checkSession(Session session) throws Exception;

  public abstract Session getSession(ServletContextImpl context, String sessionId) throws Exception;

  public abstract void removeSession(Session session) throws Exception;

  /** removes a session that has to stay resident in memory */
  public abstract void removeResidentSession(Session session) throws Exception;

  public abstract void load(ServletContextImpl context) throws Exception;

  public abstract void unload(ServletContextImpl context) throws Exception;

  public abstract void saveSession(Session session, boolean forcePut) throws Exception;

  public abstract boolean isDistributed();

  /** returns a unique identifier */
  public String getIdentifier() {
    String time = Long.toHexString(System.currentTimeMillis());
    StringBuffer rand = new StringBuffer();
    // acquire at least as many random hex characters as the time stamp has
    do {
      rand.append(Long.toHexString(random.nextLong()));
    }
    while (rand.length() < time.length());
    // create an empty buffer for the identifier
    String randstr = rand.toString();
    StringBuffer identifier = new StringBuffer();
    // interleave the random characters with the time stamp
    for (int i = 0; i < time.length(); i++) {
      identifier.append(randstr.charAt(i));
      identifier.append(time.charAt(i));
    }
    return identifier.toString();
  }

  public Session createSession(RequestHandler handler) throws Exception {
    InetAddress addr = handler.socket.getInetAddress();
    return new Session(getIdentifier(), handler.servlet_context, addr);
  }
}
