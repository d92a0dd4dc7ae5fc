package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <b>RealmManager</b> manages a list of authentication realms. An
 * authentication realm is a mechanism for authenticating a set of users.
 * The manager provides various methods for loading, unloading, and
 * locating authentication realms.
 *
 * <br/>
 * <br/><b><u>Usage Example</u></b>
 *
 * <pre><code style="margin-left: 2em">RealmManager.loadRealm ("security");
 *
 * RealmManager.isRealmLoaded ("security"); // returns true</code></pre>
 *
 */
public class RealmManager
{
  /** Copyright info. */
  private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  /** A list of currently loaded realms. */
  protected static Hashtable realms = new Hashtable();

  /**
   * Loads a realm.
   *
   * @param name the name of the realm to load.
   *
   * @return      the loaded realm, or null if no realm with the specified
   *                      name could be found in the realm table in the iWS
   *                      properties file.
   *
   * @exception Exception unable to load the realm.
   */
  public static Realm loadRealm (String name) throws Exception
  {
    // The lookup, construction and insertion all run under this lock, so concurrent loads of one
    // name build a single instance and later callers get the cached one.
    synchronized (realms)
    {
      // Check if realm is already loaded
      Object realm_instance = realms.get (name);

      if (realm_instance != null)
      {
        return ((Realm) realm_instance);
      }

      // Load realm
      realm_instance = iws.realms.get (name);

      // A name with no entry in the realm table returns null, and nothing is cached.
      if (realm_instance == null)
      {
        return (null);
      }

      // The entry is a class name, optionally followed by '?' and parameter text;
      // "pkg.MyRealm?k=v" gives class "pkg.MyRealm" and passes "k=v" to Utils.decodeParameters.
      String class_name = (String) realm_instance;
      Hashtable ht;
      int i = class_name.indexOf ('?');

      if (i == -1)
      {
        // Without a '?', init still receives a table, just an empty one.
        ht = new Hashtable();
      }
      else
      {
        ht = Utils.decodeParameters (class_name.substring (i + 1));

        class_name = class_name.substring (0, i);
      }

      // The class needs a public no-argument constructor. A failure here or in init propagates and
      // leaves nothing cached, so a later call tries again.
      Realm r = (Realm) Class.forName (class_name).newInstance();

      r.init (ht);

      realms.put (name, r);

      return (r);
    } // synchronized
  } // loadRealm

  /**
   * Unloads a realm.
   *
   * @param name the name of the realm to unload.
   *
   * @exception Exception unable to unload the realm.
   */
  public static void unloadRealm (String name) throws Exception
  {
    // The entry is removed before destroy runs, so the realm is no longer found even if destroy
    // throws. An unknown name does nothing.
    Object mapping = realms.remove (name);

    if (mapping == null)
    {
      return;
    }

    ((Realm) mapping).destroy();
  } // unloadRealm

  /**
   * Checks if a realm is loaded.
   *
   * @param name the name of the realm to check.
   *
   * @return      true if a realm with the specified name is loaded.
   */
  public static boolean isRealmLoaded (String name)
  {
    return (realms.containsKey (name));
  } // isRealmLoaded

  /**
   * Destroys all loaded realms.
   */
  protected static void destroyRealms()
  {
    if (realms == null)
    {
      return;
    }

    // Destroy all realms
    synchronized (realms)
    {
      // Each destroy has its own try, so a failing realm is logged and the rest are still
      // destroyed. Entries stay in the table afterwards.
      Enumeration e = realms.elements();

      while (e.hasMoreElements())
      {
        try
        {
          Realm r = (Realm) e.nextElement();

          r.destroy();
        }
        catch (Exception e2)
        {
          iws.logger.log (e2);
        }
      } // while
    } // synchronized
  } // destroyRealms

  /**
   * Locate the realm that contains the specified resource, directory, or
   * servlet context.
   *
   * @param path the path of the item to locate. May or may not end with
   *             a '/' for directories.
   *
   * @return      the path under which the controlling realm is registered;
   *             or null if no realm is located.
   */
  protected static String findRealm (String path)
  {
    // Locate the realm
    while (true)
    {
      // Each level is probed with and without a trailing slash: "/a/b/c.html" tries itself, then
      // "/a/b/", "/a/b", "/a/", "/a", "/" and "", and then gives null. The matching key is
      // returned, not the realm name.
      Object realm = iws.resources.get (path);

      if (realm != null)
      {
        return (path);
      }

      // Check if path is a directory
      if (path.endsWith ("/"))
      {
        path = path.substring (0, path.length() - 1);
      }
      else
      {
        // Resource or servlet context
        // Move up to the parent directory
        int i = path.lastIndexOf ('/');

        if (i == -1)
        {
          return (null);
        }

        path = path.substring (0, i + 1);
      }
    } // while
  } // findRealm

  /**
   * Locate the realm that contains the specified resource, directory, or
   * servlet context.
   *
   * @param path the path of the item to locate. May or may not end with
   *             a '/' for directories.
   *
   * @return      the name of the realm that controls the specified
   *             resource, directory, or servlet context; or null if
   *             no realm is located.
   */
  protected static String getRealm (String path)
  {
    // Locate the realm
    while (true)
    {
      // Same walk as findRealm, but returns the realm name stored under the matching key.
      Object realm = iws.resources.get (path);

      if (realm != null)
      {
        return ((String) realm);
      }

      // Check if path is a directory
      if (path.endsWith ("/"))
      {
        path = path.substring (0, path.length() - 1);
      }
      else
      {
        // Resource or servlet context
        // Move up to the parent directory
        int i = path.lastIndexOf ('/');

        if (i == -1)
        {
          return (null);
        }

        path = path.substring (0, i + 1);
      }
    } // while
  } // getRealm
} // RealmManager
