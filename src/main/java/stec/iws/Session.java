/*
 * Holds one client's servlet session: a table of named attributes plus creation, last-access and
 * timeout times, kept in step with the session store in iws.sessionStore. Most accessors are
 * synchronized and first call checkValid, which goes through isValid and so invalidates a session
 * whose timeout has run out since its last access before throwing IllegalStateException. Storing a
 * value unbinds any old value under that name before binding the new one. Non-serializable values
 * are counted, and the first one asks the store to drop the session as resident. Invalidation
 * removes the session from the store, then unbinds and clears its data.
 */
package stec.iws;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class Session implements HttpSession {
  protected ServletContextImpl context;
  protected String id;
  protected long creationTime;
  protected long lastAccessedTime;
  /**
   * Timeout as seconds times Constants.SECOND; -1 means the session never expires.
   */
  protected long sessionTimeout;
  /**
   * Time of the latest change to attributes, timeout or access.
   */
  protected long lastUpdate;
  protected InetAddress remote_address;
  protected boolean isValid;
  protected boolean isNew;
  protected Hashtable sessionData;

  /**
   * Number of non-serializable values now held; canSerialize is true only at zero, and resident
   * reacts only to the step from zero to one.
   */
  private int nonSerializableCount = 0;

  protected Session() {
    sessionData = new Hashtable();
    // Each new session starts with the server-wide default timeout.
    sessionTimeout = iws.sessionTimeout;
    creationTime = System.currentTimeMillis();
    lastAccessedTime = creationTime;
    isValid = true;
    isNew = true;
    lastUpdate = creationTime;
  }

  public Session(String id, ServletContextImpl context,
                 InetAddress remote_address) {
    this();
    this.id = id;
    this.context = context;
    this.remote_address = remote_address;
  }

  public synchronized long getCreationTime() {
    checkValid();
    return creationTime;
  }

  public synchronized String getId() {
    checkValid();
    return id;
  }

  public synchronized long getLastAccessedTime() {
    checkValid();
    return lastAccessedTime;
  }

  public synchronized int getMaxInactiveInterval() {
    // -1 is passed through so an unlimited timeout stays unlimited; any other value is divided
    // back into seconds.
    if (sessionTimeout == -1)
      return -1;
    else
      return (int) (sessionTimeout / Constants.SECOND);
  }

  public synchronized void setMaxInactiveInterval(int interval) {
    if (interval == -1)
      sessionTimeout = -1;
    else
      sessionTimeout = ((long) interval) * Constants.SECOND;
    lastUpdate = System.currentTimeMillis();
  }

  public Object getAttribute(String name) {
    return getValue(name);
  }

  public synchronized Object getValue(String name) {
    checkValid();
    return sessionData.get(name);
  }

  public void setAttribute(String name, Object value) {
    putValue(name, value);
  }

  public synchronized void putValue(String name, Object value) {
    checkValid();
    _putValue(name, value);
  }

  /**
   * Skips checkValid; callers decide whether the session must be valid.
   */
  protected synchronized void _putValue(String name, Object value) {
    //
    //  Removing what's already there is so that we don't overwrite
    //  old values before they are properly unbound.
    //
    removeSessionValue(name);
    // Hashtable rejects a null name or value with NullPointerException.
    sessionData.put(name, value);
    // Each non-serializable value counted here is uncounted in removeSessionValue when it leaves,
    // so the count matches the table.
    if (!(value instanceof Serializable)) {
      resident();
    }
    // The listener is told only after the value is in the table.
    if (value instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
    }
    lastUpdate = System.currentTimeMillis();
  }

  public void removeAttribute(String name) {
    removeValue(name);
  }

  public synchronized void removeValue(String name) {
    checkValid();
    removeSessionValue(name);
  }

  /**
   * A missing name is a no-op; only a value actually removed changes the count, gets valueUnbound
   * and moves lastUpdate.
   */
  private void removeSessionValue(String name) {
    Object value = sessionData.remove(name);
    if (value != null) {
      if (!(value instanceof Serializable)) {
        nonSerializableCount--;
      }
      if (value instanceof HttpSessionBindingListener) {
        ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(this, name));
      }
      lastUpdate = System.currentTimeMillis();
    }
  }

  public synchronized Enumeration getAttributeNames() {
    checkValid();
    return sessionData.keys();
  }

  /**
   * Sized from size() and filled while holding this session's lock, which every mutating path in
   * this class also takes, so the array length matches the keys.
   */
  public synchronized String[] getValueNames() {
    checkValid();
    int i = 0;
    String[] names = new String[sessionData.size()];
    Enumeration enumeration = sessionData.keys();
    while (enumeration.hasMoreElements()) {
      names[i++] = enumeration.nextElement().toString();
    }
    return names;
  }

  public synchronized void clear() {
    checkValid();
    removeSessionData();
  }

  /**
   * Unlike clear, this skips checkValid and sends no valueUnbound events.
   */
  protected synchronized void _clear() {
    sessionData.clear();
    nonSerializableCount = 0;
  }

  public HttpSessionContext getSessionContext() {
    // A fresh SessionContext each call; it reports no ids and no sessions.
    return new SessionContext();
  }

  public synchronized void invalidate() {
    checkValid();
    _invalidate();
  }

  public synchronized boolean isNew() {
    checkValid();
    return isNew;
  }

  public synchronized boolean isValid() {
    // Expiry is found lazily: the first check after the timeout invalidates the session.
    if (!_isValid())
      _invalidate();
    return isValid;
  }

  /**
   * Saves the current session to the session store.
   */
  public synchronized void sync() throws Exception {
    iws.sessionStore.saveSession(this, true);
  }

  protected synchronized void _invalidate() {
    // The guard makes a second call do nothing, so the store removal and unbinding happen once.
    if (isValid) {
      isValid = false;
      try {
        // A store failure is only logged; the session still ends invalid and emptied.
        iws.sessionStore.removeSession(this);
      } catch (Exception e) {
        iws.logger.log(iws.local_strings.getLocalString("err.unable_to_remove_session", id, e.getMessage()));
      }
      removeSessionData();
    }
  }

  protected synchronized void removeSessionData() {
    // Listeners are notified while the values are still in the table, then it is emptied.
    unbindSessionData();
    sessionData.clear();
    nonSerializableCount = 0;
    lastUpdate = System.currentTimeMillis();
  }

  /**
   * Only notifies; the entries stay until the caller clears them.
   */
  protected synchronized void unbindSessionData() {
    Enumeration enumeration = sessionData.keys();
    while (enumeration.hasMoreElements()) {
      String name = (String) enumeration.nextElement();
      Object value = sessionData.get(name);
      if (value instanceof HttpSessionBindingListener) {
        ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(this, name));
      }
    }
    lastUpdate = System.currentTimeMillis();
  }

  protected synchronized boolean _isValid() {
    // Expired when now exceeds last access plus timeout: accessed at 1000 with timeout 500, it is
    // still valid at 1500 and expired at 1501.
    if (isValid && sessionTimeout != -1 && System.currentTimeMillis() > lastAccessedTime + sessionTimeout)
      return false;
    return isValid;
  }

  /**
   * Restarts the timeout window from now and marks the session as no longer new.
   */
  protected synchronized void access() {
    lastAccessedTime = System.currentTimeMillis();
    isNew = false;
    lastUpdate = lastAccessedTime;
  }

  /**
   * Adds or replaces the session parameter; with name N, "/a" gives "/a?N=id", "/a?x=1" gives
   * "/a?x=1&N=id", and "/a?N=old&x=1" gives "/a?N=id&x=1".
   */
  protected static String encodeURL(String url, String sessionId) {
    StringBuffer buffer = new StringBuffer(iws.sessionName);
    buffer.append('=');
    buffer.append(sessionId);
    String param = buffer.toString();
    buffer.setLength(0);
    if (url.indexOf('?') == -1) {
      buffer.append(url).append('?').append(param);
    } else {
      String sessionNameEq = iws.sessionName + '=';
      // An existing parameter is looked for first right after the '?', then after an '&'.
      int index = url.indexOf('?' + sessionNameEq);
      if (index == -1) {
        index = url.indexOf('&' + sessionNameEq);
        if (index == -1) {
          buffer.append(url).append('&').append(param);
        } else {
          // Keeps the URL up to and including the '&' before the old parameter, then puts the new
          // one.
          buffer.append(url.substring(0, index + 1));
          buffer.append(param);
          // index + length of "N=" + 1 is where the old value starts; text from the next '&' on is
          // kept, and if there is none, the old value ran to the end and is dropped.
          index = url.indexOf('&', index + sessionNameEq.length() + 1);
          if (index != -1) {
            buffer.append(url.substring(index));
          }
        }
      } else {
        buffer.append(url.substring(0, index + 1));
        buffer.append(param);
        index = url.indexOf('&', index + sessionNameEq.length() + 1);
        if (index != -1) {
          buffer.append(url.substring(index));
        }
      }
    }
    return buffer.toString();
  }

  private void checkValid() {
    // isValid may invalidate an expired session as a side effect before this throws.
    if (!isValid())
      throw new IllegalStateException(iws.local_strings.getLocalString("err.session_id_is_not_valid", id));
  }

  /**
   * @return true if all the attributes are serializable
   */
  public boolean canSerialize() {
    return nonSerializableCount == 0;
  }

  /**
   * Records that the session holds a non-serializable attribute.
   */
  public void resident() {
    // Only the first non-serializable value reaches the store; on failure it is logged and the
    // count still goes up.
    if (nonSerializableCount == 0) {
      // first non-serializable attribute: take the session out of the store
      try {
        iws.sessionStore.removeResidentSession(this);
      } catch (Exception e) {
        iws.logger.log(iws.local_strings.getLocalString("err.unable_to_remove_session", id, e.getMessage()));
      }
    }
    nonSerializableCount++;
  }
}
