/*
 * Gives equal keys one shared monitor object until unlock removes the key's entry.
 */
package stec.iws;

import java.util.Hashtable;

public class LockTable {
  private Hashtable locks = new Hashtable();

  public synchronized Object lock(Object key) {
    Object lock = locks.get(key);
    if (lock == null) {
      locks.put(key, key);
      return key;
    }
    else
      return lock;
  }

  public synchronized void unlock(Object lock) {
    locks.remove(lock);
  }
}
