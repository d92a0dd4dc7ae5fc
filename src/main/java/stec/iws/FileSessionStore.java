/*
 * Keeps servlet sessions in each context's in-memory table and also stores them as one file per
 * session under a per-context directory, reloading a session from its file when it is not in
 * memory. Every read, write or delete of a session file happens inside the LockTable monitor for
 * that session id. A file holds the id, creation time, last access time, timeout, remote address,
 * new flag, item count and name/value pairs, in that order. writeSessionFile writes this layout,
 * loadSession reads it back and checkSessionDirectory reads only the first four fields. Writing a
 * session takes it out of memory and clears it, so later requests load it from disk.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileSessionStore extends MemorySessionStore {

  /**
   * Root for session files: an absolute path holds one subdirectory per context name, while a
   * relative path is resolved inside each context's own directory (see getContextDir).
   */
  private String baseDir;
  private boolean persistent = true;
  /**
   * Milliseconds between periodic writes made by checkSession; 0 turns periodic writes off and
   * makes saveSession write on every call.
   */
  private long saveInterval;
  private LockTable locks = new LockTable();
  private boolean inCheck = false;
  private boolean distributed;
  private boolean master;

  // Initialize global variables
  public void init(Hashtable settings) throws Exception {
    super.init(settings);
    Object value;
    
    this.baseDir = Constants.DEFAULT_FILE_SESSION_STORE_BASE_DIR;
    // Settings values are String arrays and only the first element is used; a "y" in any case
    // turns a flag on, and anything else turns it off.
    if ((value = settings.get("basedir")) != null)
      this.baseDir = ((String[])value)[0];

    // "master" property makes the store check the session directories of all contexts
    if ((value = settings.get("master")) == null)
      value = "n";
    else
      value = ((String[])value)[0];
    if (((String)value).equalsIgnoreCase("y"))
      this.master = true;
    else
      this.master = false;

    // "distributed" property specifies we should assume a distributed environment		
    if ((value = settings.get("distributed")) == null)
      value = "n";
    else
      value = ((String[])value)[0];
    if (((String)value).equalsIgnoreCase("y"))
      this.distributed = true;
    else
      this.distributed = false;

    // A distributed store always writes through: persistent is forced on, and saveInterval 0 makes
    // every saveSession call write while checkSession skips periodic writes.
    if (distributed) {
      persistent = true;
      saveInterval = 0;
    }
    else {
      if ((value = settings.get("persistent")) == null)
        value = "n";
      else
        value = ((String[])value)[0];
      if (((String)value).equalsIgnoreCase("y"))
        this.persistent = true;
      else
        this.persistent = false;

      if ((value = settings.get("save_interval")) == null)
        this.saveInterval = Constants.DEFAULT_SESSION_SAVE_INTERVAL * Constants.MINUTE;
      else {
        // save_interval is given in minutes, so "5" becomes 5 * Constants.MINUTE and "0" stays 0.
        // A non-number is mapped to -1, so it falls into the same default branch as a negative
        // value.
        try
        {
          this.saveInterval = Integer.parseInt(((String[])value)[0]);
        }
        catch (NumberFormatException nfe)
        {
          this.saveInterval = -1;
        }
        if (this.saveInterval < 0)
          this.saveInterval = Constants.DEFAULT_SESSION_SAVE_INTERVAL * Constants.MINUTE;
        else
          this.saveInterval *= Constants.MINUTE;
      }
    }
  }

  /**
   * Runs the in-memory pass from MemorySessionStore first, which calls this class's checkSession
   * for each resident session, then sweeps expired files on disk. A master scans every context
   * directory found on disk, a non-distributed store scans only the directories of registered
   * contexts, and a distributed non-master skips the disk sweep.
   */
  public void checkSessionStore() throws Exception {
    // The flag is true only while a check runs, and the finally block clears it even when a check
    // throws.
    inCheck = true;
    try {
      super.checkSessionStore();
      if (master)
        checkAllContextDirs();
      else
        if (!distributed)
          checkSessionsInServletContexts();
    }
    finally {
      inCheck = false;
    }
  }

  private void checkAllContextDirs() throws Exception {
    // With an absolute baseDir, each entry of baseDir is a context directory; with a relative one,
    // each entry of iws.contextdir is joined with the normalized baseDir. Both cases match the
    // layout getContextDir builds.
    if (Utils.isAbsolute(baseDir)) {
      File dir = new File(baseDir);
      String[] contextNames = dir.list();
      for (int i = 0; i < contextNames.length; i++)
        checkSessionDirectory(new File(dir, contextNames[i]));
    }
    else {
      File dir = new File(iws.contextdir);
      String[] contextNames = dir.list();
      String normalizedBaseDir = Utils.normalizeURI(baseDir);
      for (int i = 0; i < contextNames.length; i++)
        checkSessionDirectory(new File(dir, Utils.concatURIs(contextNames[i], normalizedBaseDir)));
    }
  }

  private void checkSessionsInServletContexts() throws Exception {
    Enumeration servlet_contexts = ServletContextManager.servlet_contexts.elements();
    while (servlet_contexts.hasMoreElements()) {
      checkSessionDirectory(getContextDir((ServletContextImpl)servlet_contexts.nextElement()));
    }
  }

  private void checkSessionDirectory(File dir) throws Exception {
    if (! dir.exists() || ! dir.isDirectory())
      return;

    String sessionFileNames[] = dir.list();
    for (int i = 0; i < sessionFileNames.length; i++) {
      // The id is the file name with the extension's length cut from its end, reversing how the
      // name is built from the id.
      String id = sessionFileNames[i].substring(0, sessionFileNames[i].length() - Constants.FILE_SESSION_STORE_FILE_EXTENSION.length());
      // Holding the id's monitor keeps this check from overlapping a write, load or delete of the
      // same file.
      Object lock = locks.lock(id);
      synchronized (lock) {
        try {
          boolean remove = false;
          File sessionFile = new File(dir, sessionFileNames[i]);
          // Checked again under the lock because another thread may have deleted the file after
          // dir.list() ran.
          if (sessionFile.exists()) {
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(sessionFile)));
            try {
              ois.readObject();	// Read the session id
              ois.readLong();	// Skip the creation time
              long lastAccessedTime	= ois.readLong();
              long sessionTimeout	= ois.readLong();
              // If the session is valid, leave it in the store
              if (sessionTimeout == -1 || System.currentTimeMillis() <= lastAccessedTime + sessionTimeout)
                remove = false;
              else
                remove = true;
            }
            finally {
              ois.close();
            }
            // The file is deleted only after its stream is closed. For example, with
            // lastAccessedTime 1000, sessionTimeout 500 and a current time of 1600, 1600 is past
            // 1500, so the file is removed; a timeout of -1 keeps it.
            if (remove)
              sessionFile.delete();
          }
        }
        finally {
          locks.unlock(lock);
        }
      }
    }
  }

  /**
   * Runs the base validity check, then writes the session to disk once more than saveInterval has
   * passed since its lastUpdate.
   */
  public void checkSession(Session session) throws Exception {
    Object lock = locks.lock(session.id);
    synchronized (lock) {
      try {
        super.checkSession(session);

        // After every saveInterval, store the session
        if (session.isValid &&
            saveInterval > 0 &&
            System.currentTimeMillis() > session.lastUpdate + saveInterval &&
            session.lastUpdate != -1L) {

          // lastUpdate -1 marks the session as written, so neither this method nor
          // saveSessionToDir writes it again while it stays -1. For example, with saveInterval
          // 300000 ms and lastUpdate T, a check at T + 300001 writes the file.
          session.lastUpdate = -1;
          File dir = getContextDir(session.context);
          File sessionFile = new File(dir, session.id + Constants.FILE_SESSION_STORE_FILE_EXTENSION);
          sessionFile.delete();
          writeSessionFile(session, sessionFile);
        }
      }
      finally {
        locks.unlock(lock);
      }
    }
  }

  /**
   * Looks in memory first, then in the session's file; loadSession puts a loaded session back into
   * the context's table.
   */
  public Session getSession(ServletContextImpl servlet_context, String session_id) throws Exception {
    Session session = null;
    Object lock = locks.lock(session_id);
    synchronized (lock) {
      try {
        // The session may be in memory
        session = super.getSession(servlet_context, session_id);

        // The session may be on disk
        if (session == null) {
          File dir = getContextDir(servlet_context);
          File sessionFile = new File(dir, session_id + Constants.FILE_SESSION_STORE_FILE_EXTENSION);
          // Only a file sitting directly in the context directory after canonical resolution is
          // loaded, so an id containing separators or ".." cannot point at a file elsewhere.
          if (isDirectChild(dir, sessionFile))
            session = loadSession(servlet_context, sessionFile);
        }
      }
      finally {
        locks.unlock(lock);
      }
    }
    return session;
  }

  /**
   * Both paths are made canonical before the parent is compared, so ".." segments and links are
   * resolved first.
   */
  private static boolean isDirectChild(File dir, File file) throws IOException {
    File parent = file.getCanonicalFile().getParentFile();
    return parent != null && parent.equals(dir.getCanonicalFile());
  }

  /**
   * Returns null when the file is missing, is a directory, or holds an expired or invalid session;
   * in the last case it also deletes the file.
   */
  private Session loadSession(ServletContextImpl servlet_context, File sessionFile) throws Exception {
    Session session = null;
    boolean remove = false;
    if (sessionFile.exists() && ! sessionFile.isDirectory()) {
      ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(sessionFile)));
      try {
        session = new Session();
        session.context		= servlet_context;
        // lastUpdate -1 keeps checkSession and saveSessionToDir from writing the just-loaded
        // session straight back.
        session.lastUpdate	= -1;
        session.isValid		= true;
        // Read order must match writeSessionFile exactly; only these four header fields are read
        // before the validity test.
        session.id		= (String)ois.readObject();
        session.creationTime	= ois.readLong();
        session.lastAccessedTime = ois.readLong();
        session.sessionTimeout	= ois.readLong();
        if (session._isValid()) {
          session.remote_address = (InetAddress)ois.readObject();
          session.isNew		= ois.readBoolean();
          int numItems = ois.readInt();
          for (int i = 0; i < numItems; i++)
            session._putValue((String)ois.readObject(), ois.readObject());
          servlet_context.sessions.put(session.id, session);
        }
        else {
          // The saved session has expired or is otherwise invalid
          session = null;
          remove = true;
        }
      }
      finally {
        try {
          // Errors from closing are ignored so they cannot replace the load result or an earlier
          // exception.
          ois.close();
        }
        catch (Exception ioe) {}
      }
      if (remove)
        sessionFile.delete();
    }
    return session;
  }

  public void load(ServletContextImpl servlet_context) throws Exception {
    // Create the context directory
    File dir = getContextDir(servlet_context);
    // mkdirs creates every missing parent, so the directory exists before any session file is
    // written into it.
    dir.mkdirs();

    // If non-persistent, wipe out any existing session files.
    if (! persistent)
      deleteSessionFiles(servlet_context, dir);
  }

  // Save all sessions to disk, or delete their files if non-persistent
  public void unload(ServletContextImpl servlet_context) throws Exception {
    // super.unload sits in finally, so removeSessionData runs on the remaining in-memory sessions
    // even if saving or deleting fails.
    try {
      File dir = getContextDir(servlet_context);
      if (persistent) {
        saveAllSessions(servlet_context, dir);
      }
      else
        deleteSessionFiles(servlet_context, dir);
    }
    finally {
      super.unload(servlet_context);
    }
  }

  public void saveSession(Session session, boolean in_memory) throws Exception {
    // When saveInterval is 0 (always when distributed, or when save_interval is "0"), every call
    // writes; otherwise only calls with in_memory true write, and periodic writes are left to
    // checkSession.
    if (saveInterval == 0 || in_memory)
      saveSessionToDir(session, getContextDir(session.context));
  }

  private void saveSessionToDir(Session session, File dir) throws Exception {
    Object lock = locks.lock(session.id);
    synchronized (lock) {
      try {
        // Invalid sessions are skipped, and so are sessions whose lastUpdate is -1 because they
        // were already written or just loaded.
        if (session.isValid() && session.lastUpdate != -1) {
          // Prevent further writes
          session.lastUpdate = -1;
          // Replace any existing copy
          File sessionFile = new File(dir, session.id + Constants.FILE_SESSION_STORE_FILE_EXTENSION);
          sessionFile.delete();
          writeSessionFile(session, sessionFile);
        }
      }
      finally {
        locks.unlock(lock);
      }
    }
  }

  private void writeSessionFile(Session session, File sessionFile) throws Exception {
    // Holds the session's own monitor while its fields are read, written out and cleared.
    synchronized (session) {
    // If the session cannot be serialized, nothing is written and it stays in memory.
    if (session.canSerialize()) {
      // Taken out of the context's table before writing, so from here on getSession must load it
      // from the file.
      session.context.sessions.remove(session.id);
      ObjectOutputStream oos = null;
      try {
        session.unbindSessionData();
        oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(sessionFile)));
        oos.writeObject(session.id);
        oos.writeLong(session.creationTime);
        oos.writeLong(session.lastAccessedTime);
        oos.writeLong(session.sessionTimeout);
        oos.writeObject(session.remote_address);
        oos.writeBoolean(session.isNew);
        // The name/value pairs are copied first, so the count written always equals the number of
        // pairs that follow it.
        Vector items = new Vector();
        Enumeration names = session.sessionData.keys();
        while (names.hasMoreElements()) {
          Object name = names.nextElement();
          Object value = session.sessionData.get(name);
          items.addElement(new Object[] { name, value });
        }
        oos.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
          Object[] nvpair = (Object[])items.elementAt(i);
          oos.writeObject(nvpair[0]);
          oos.writeObject(nvpair[1]);
        }
      }
      finally {
        if (oos != null) {
          try {
            oos.close();
          }
          catch (Exception e) {}
        }
        // The session is cleared in finally, so the in-memory object is emptied even if writing
        // throws partway.
        session._clear();
      }
    }
    }
  }

  /**
   * Removes the session from memory through the base class and also deletes its file.
   */
  public void removeSession(Session session) throws Exception {
    Object lock = locks.lock(session.id);
    synchronized (lock) {
      try {
        super.removeSession(session);
        File dir = getContextDir(session.context);
        File sessionFile = new File(dir, session.id + Constants.FILE_SESSION_STORE_FILE_EXTENSION);
        sessionFile.delete();
      }
      finally {
        locks.unlock(lock);
      }
    }
  }

  /**
   * Deletes only the session's file and leaves the in-memory table untouched.
   */
  public void removeResidentSession(Session session) throws Exception {
    Object lock = locks.lock(session.id);
    synchronized (lock) {
      try {
        File dir = getContextDir(session.context);
        File sessionFile = new File(dir, session.id + Constants.FILE_SESSION_STORE_FILE_EXTENSION);
        sessionFile.delete();
      }
      finally {
        locks.unlock(lock);
      }
    }
  }

  /**
   * Each session goes through saveSessionToDir, so invalid or already-written sessions are
   * skipped.
   */
  private void saveAllSessions(ServletContextImpl servlet_context, File dir) throws Exception {
    Enumeration server_sessions = servlet_context.sessions.elements();
    while (server_sessions.hasMoreElements())
      saveSessionToDir((Session)server_sessions.nextElement(), dir);
  }

  private void deleteSessionFiles(ServletContextImpl servlet_context, File dir) throws Exception {
    if (! dir.exists() || ! dir.isDirectory())
      return;
    String sessionFileNames[] = dir.list();
    for (int i = 0; i < sessionFileNames.length; i++) {
      String id = sessionFileNames[i].substring(0, sessionFileNames[i].length() - Constants.FILE_SESSION_STORE_FILE_EXTENSION.length());
      // Each file is deleted under its id's monitor, the same one used by loads and writes.
      Object lock = locks.lock(id);
      synchronized (lock) {
        try {
          new File(dir, sessionFileNames[i]).delete();
        }
        finally {
          locks.unlock(lock);
        }
      }
    }
  }

  /**
   * An absolute baseDir gives baseDir then the context name; a relative one gives iws.contextdir,
   * then the context name, then the normalized baseDir.
   */
  private File getContextDir(ServletContextImpl servlet_context) {
    String dirname;
    if (Utils.isAbsolute(baseDir))
      dirname = Utils.concatPaths(baseDir, servlet_context.name);
    else
      dirname = Utils.concatPaths(Utils.concatPaths(iws.contextdir, servlet_context.name), Utils.normalizeURI(baseDir));
    return new File(dirname);
  }
  
  public boolean isDistributed() {
    return distributed;
  }
}
