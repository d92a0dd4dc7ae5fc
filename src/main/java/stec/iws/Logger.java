package stec.iws;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This abstract class must be extended by all logging classes
 */


public abstract class Logger implements Runnable {

  private Log queue = new Log();
  private Hashtable settings;
  protected int interval; 

  /**
   * initializes the logger using the given parameters
   *
   * @exception	Exception	An error occurred initializing the logger
   */
  public void init(Hashtable parms) throws Exception {
    this.settings = parms;
    // The interval is in milliseconds. Absent or blank means 0: no buffering, and each entry is
    // written at once on the caller's thread.
    Object value  = parms.get("interval");
    if (value == null)
      this.interval = Constants.DEFAULT_LOGGER_INTERVAL;
    else {
      String s = ((String[])value)[0].trim();
      if (s.length() == 0)
        this.interval = Constants.DEFAULT_LOGGER_INTERVAL;
      else {
        try {
          this.interval = Integer.parseInt(s);
        }
        catch (NumberFormatException nfe) {
          throw new Exception(iws.local_strings.getLocalString("err.config_must_be_numeric", "logger.ini", "interval", s));
        }
        // Any nonzero value below 50, including a negative one, is raised to 50 ms, so the writer
        // thread never polls faster than that.
        if (this.interval < Constants.MINIMUM_LOGGER_INTERVAL && this.interval != 0)
          this.interval = Constants.MINIMUM_LOGGER_INTERVAL;
      }
    }
  }

  /**
   * A separate thread runs this code which writes file log entries
   */
  public void run() {
    // Don't bother with a thread if we're not buffering
    if (interval == 0)
      return;

    // Polls the queue every interval ms and drains it when it holds entries. Once iws.shutdown is
    // set the thread returns, and anything still queued is written only by destroy.
    while(true) {
      if (iws.shutdown == true)
        return;
      while (queue.size() == 0) {
        try {
          Thread.sleep(interval);
        }
        catch (InterruptedException ie) {}
        if (iws.shutdown == true)
          return;
      }
      flushQueue();
    }
  }
  
  /**
   * Drains entries in arrival order until the queue reports none left.
   */
  private synchronized void flushQueue() {
    try {
      Object entry;
      while (true) {
        entry = queue.next();
        if (entry == null)
          break;
        outputEntry(entry);
      }
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }
  
  private synchronized void outputEntry(Object entry) {
    try {
      // Any entry that is neither an access nor an event entry is treated as an error entry.
      if (entry instanceof AccessLogEntry)
        output((AccessLogEntry)entry);
      else
        if (entry instanceof EventLogEntry)
          output((EventLogEntry)entry);
        else
          output((ErrorLogEntry)entry);
    }
    catch (Exception e) {
      // Failures go to standard error and are not rethrown, so one bad entry does not stop the
      // rest of a flush.
      e.printStackTrace(System.err);
    }
  }

  /**
   * writes an access log entry to the log
   *
   * @param	entry	the Access LogEntry to log
   * @exception	Exception	an error occurred writing the entry
   */
  public abstract void output(AccessLogEntry entry) throws Exception;

  /**
   * writes an event log entry to the log
   *
   * @param	entry	the Event LogEntry to log
   * @exception	Exception	an error occurred writing the entry
   */
  public abstract void output(EventLogEntry entry) throws Exception;

  /**
   * writes an error log entry to the log
   *
   * @param	entry	the Error LogEntry to log
   * @exception	Exception	an error occurred writing the entry
   */
  public abstract void output(ErrorLogEntry entry) throws Exception;

  public void destroy() {
    flushQueue();
  }

  /**
   * writes an access log entry to the log. this function
   * queues the entry to the class's cache. if no cache
   * is used, the entry is written immediately by output.
   *
   * @param	entry	the Access LogEntry to log
   */
  public void log(AccessLogEntry entry) {
    // Entries of a type switched off globally are dropped before they are queued.
    if (iws.logAccess == false)
      return;
    if (interval == 0)
      outputEntry(entry);
    else
      queue.add(entry);
  }

  /**
   * writes an event log entry to the log. this function
   * queues the entry to the class's cache. if no cache
   * is used, the entry is written immediately by output.
   *
   * @param	entry	the event message to log
   */
  public void log(String entry) {
    if (iws.logEvents == false)
      return;
    EventLogEntry event = new EventLogEntry();
    event.timestamp = System.currentTimeMillis();
    event.message = entry;
    if (interval == 0)
      outputEntry(event);
    else
      queue.add(event);
  }

  /**
   * writes an Error log entry to the log. this function
   * queues the entry to the class's cache. if no cache
   * is used, the entry is written immediately by output.
   *
   * @param	error	the Error object
   * @param	entry	the error message to log
   */
  public void log(Throwable error, String entry) {
    if (iws.logErrors == false)
      return;
    // Unwrap any InvocationTargetException exceptions
    while (error instanceof InvocationTargetException)
      error = ((InvocationTargetException)error).getTargetException();
    ErrorLogEntry error_event = new ErrorLogEntry();
    error_event.timestamp = System.currentTimeMillis();
    error_event.error = error;
    error_event.message = entry;
    if (interval == 0)
      outputEntry(error_event);
    else
      queue.add(error_event);
  }
  
  /**
   * writes an Error log entry to the log. this function
   * queues the entry to the class's cache. if no cache
   * is used, the entry is written immediately by output.
   *
   * @param	error	the Error object
   */
  public void log(Throwable error) {
    log(error, "");
  }

  /**
   * First-in, first-out queue shared by the logging callers and the writer thread.
   */
  class Log {
    private Vector entries = new Vector();
    
    synchronized void add(Object o) {
      entries.addElement(o);
    }
    
    synchronized Object next() {
      if (entries.size() > 0) {
        Object o = entries.elementAt(0);
        entries.removeElementAt(0);
        return o;
      }
      else
        return null;
    }
    
    synchronized int size() {
      return entries.size();
    }
  }

}
