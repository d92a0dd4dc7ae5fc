/*
 * Implements realm checks from three files loaded by init: users maps a name to its password,
 * groups maps a group to a comma-separated member list, and computers holds address ranges tested
 * with the inherited checkRange. init must run before any check, because the tables are only
 * created there. super.init runs first, and getFile then reads init_parameters. Principals carry
 * only the user name.
 */
package stec.iws;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.DString;

/**
 * <b>FileRealm</b> authenticates against the files config/users.ini
 * (name=password), config/groups.ini (group=name,name) and
 * config/computers.ini (label=range, as Realm.checkRange reads it). The init
 * parameters users, groups and computers may name other files.
 */
public class FileRealm extends Realm
{
  /** The loaded users, groups and computer ranges. */
  protected Hashtable users, groups, computers;

  public void init (Hashtable init_parameters) throws Exception
  {
    super.init (init_parameters);

    users = Utils.load (getFile ("users", Constants.USERS_CONFIG_FILE));
    groups = Utils.load (getFile ("groups", Constants.GROUPS_CONFIG_FILE));
    computers = Utils.load (getFile ("computers", Constants.COMPUTERS_CONFIG_FILE));
  } // init

  /** The file named by an init parameter, or the default one. */
  private String getFile (String name, String def)
  {
    Object value = init_parameters.get (name);

    // A parameter value is a String array, and only its first element names the file.
    return ((value == null) ? def : ((String[]) value)[0]);
  } // getFile

  public boolean authenticateUser (String name, String password, String host, String domain)
  {
    Object stored = users.get (name);

    // This is plain equality with the stored value, so an unknown name or a null password never
    // matches.
    return (stored != null && stored.equals (password));
  } // authenticateUser

  /**
   * The computer is let in when computers.ini lists no range or one that
   * holds its address.
   */
  public int authenticateComputer (String username, String password, String host, String domain) throws Exception
  {
    // With no ranges configured, every address is allowed.
    if (computers.isEmpty())
    {
      return (Constants.OK);
    }

    Enumeration e = computers.elements();

    while (e.hasMoreElements())
    {
      // Only the range values matter, not their labels. Each one is trimmed, checkRange tests the
      // host against it, and the first match lets the computer in.
      if (checkRange (((String) e.nextElement()).trim(), host))
      {
        return (Constants.OK);
      }
    }

    return (Constants.ERROR);
  } // authenticateComputer

  public boolean checkGroup (String username, String group)
  {
    String members = (String) groups.get (group);

    if (members == null)
    {
      return (false);
    }

    // Example: members "ann, bob" give two entries, and after trimming "bob" matches but "bo" does
    // not.
    int count = DString.dcount (members, ",");

    for (int i = 0; i < count; i++)
    {
      if (DString.extract (members, ",", i).trim().equals (username))
      {
        return (true);
      }
    }

    return (false);
  } // checkGroup

  public Principal getPrincipal (final String username)
  {
    // The name and the text form are both just the user name.
    return (new Principal()
    {
      public String getName()
      {
        return (username);
      }

      public String toString()
      {
        return (username);
      }
    });
  } // getPrincipal
} // FileRealm
