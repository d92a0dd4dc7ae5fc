/*
 * Keeps named JDBC connection pools in one static table shared by the static create and destroy
 * methods and by any monitor thread. createConnectionPool opens a pool fully before publishing it,
 * closing any pool it replaces. destroyAllConnectionPools swaps in an empty table and closes the
 * old pools. A monitor's run captures the table it started with and stops once that table has been
 * swapped out, so a destroy also ends it. Each Pool synchronizes fill, check and close, so a check
 * never overlaps a close of the same pool.
 */
package stec.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * ConnectionPoolManager keeps the named pools of JDBC connections that the
 * server opens at start (config/dbpools.ini). An instance is the monitor
 * that, every interval, drops the connections that were closed or are older
 * than their pool's timeout and opens new ones up to the initial size.
 */
public class ConnectionPoolManager implements Runnable
{
  /** The pools by name; replaced when all pools are destroyed. */
  private static Hashtable pools = new Hashtable();

  /** Monitor interval in milliseconds. */
  private long interval;

  public ConnectionPoolManager (long interval)
  {
    this.interval = interval;
  }

  /**
   * Loads the driver and opens init_size connections under the given name.
   *
   * @param timeout the age in milliseconds after which the monitor replaces
   *             a connection, or -1 for never.
   *
   * @exception Exception the driver could not be loaded or a connection
   *             could not be opened.
   */
  public static void createConnectionPool (String name, String driver,
      String url, Properties props, int init_size, int max_size, long timeout)
    throws Exception
  {
    // Loading the driver class lets it register with DriverManager, which fill uses; an unknown
    // driver fails here before anything is opened.
    Class.forName (driver);

    Pool pool = new Pool();
    pool.url = url;
    pool.props = props;
    pool.init_size = init_size;
    pool.max_size = max_size;
    pool.timeout = timeout;

    try
    {
      // If opening fails part way, the connections already opened are closed and the pool is never
      // registered.
      pool.fill();
    }
    catch (Exception e)
    {
      pool.close();
      throw e;
    }

    // A pool of the same name is replaced, and the old pool's connections are closed.
    Object old = pools.put (name, pool);

    if (old != null)
    {
      ((Pool) old).close();
    }
  } // createConnectionPool

  /**
   * Closes every connection of every pool and forgets the pools; the
   * monitor ends.
   */
  public static void destroyAllConnectionPools()
  {
    Hashtable old = pools;
    // The table is replaced rather than cleared, so a running monitor sees the change by identity
    // and stops.
    pools = new Hashtable();

    Enumeration e = old.elements();

    while (e.hasMoreElements())
    {
      ((Pool) e.nextElement()).close();
    }
  } // destroyAllConnectionPools

  /**
   * Checks the pools every interval until they are destroyed.
   */
  public void run()
  {
    // The first check comes one interval after start, since the sleep runs first.
    Hashtable watched = pools;

    while (watched == pools)
    {
      try
      {
        Thread.sleep (interval);
      }
      catch (InterruptedException ie)
      {
      }

      Enumeration e = watched.elements();

      // Checking stops mid-table as soon as a destroy happens. A failing pool is reported, and the
      // others are still checked.
      while (e.hasMoreElements() && watched == pools)
      {
        Pool pool = (Pool) e.nextElement();

        try
        {
          pool.check();
        }
        catch (Exception x)
        {
          x.printStackTrace (System.err);
        }
      }
    }
  } // run

  /**
   * The connections of one pool, each with the time it was opened.
   */
  static class Pool
  {
    String url;
    Properties props;
    int init_size, max_size;
    long timeout;
    /**
     * connections and opened are parallel: the time at index i belongs to the connection at index
     * i.
     */
    Vector connections = new Vector();
    Vector opened = new Vector();

    /** Opens connections up to init_size, never more than max_size. */
    synchronized void fill() throws Exception
    {
      // Example: init_size 3 with max_size 5 opens 3 connections, while init_size 6 with max_size
      // 5 stops at 5. If opening a connection fails, those opened so far stay in the pool.
      while (connections.size() < init_size && connections.size() < max_size)
      {
        connections.addElement (DriverManager.getConnection (url, props));
        opened.addElement (new Long (System.currentTimeMillis()));
      }
    }

    /** Drops closed and timed out connections, then fills the pool again. */
    synchronized void check() throws Exception
    {
      long now = System.currentTimeMillis();

      // Walking backwards keeps the indexes not yet visited valid as elements are removed.
      for (int i = connections.size() - 1; i >= 0; i--)
      {
        Connection c = (Connection) connections.elementAt (i);
        long age = now - ((Long) opened.elementAt (i)).longValue();

        // Example: with timeout 60000, a connection aged 60001 ms is replaced while one aged
        // exactly 60000 ms is kept. A timeout of -1 keeps a connection until it is closed.
        if (c.isClosed() || (timeout != -1 && age > timeout))
        {
          try
          {
            c.close();
          }
          catch (Exception e)
          {
          }

          connections.removeElementAt (i);
          opened.removeElementAt (i);
        }
      }

      // Refilling brings the count back up to init_size after drops.
      fill();
    }

    /** Closes every connection; close failures are ignored. */
    synchronized void close()
    {
      for (int i = 0; i < connections.size(); i++)
      {
        try
        {
          ((Connection) connections.elementAt (i)).close();
        }
        catch (Exception e)
        {
        }
      }

      connections.removeAllElements();
      opened.removeAllElements();
    }
  } // Pool
} // ConnectionPoolManager
