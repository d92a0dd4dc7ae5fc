/*
 * Keeps whole file contents in memory, keyed by canonical path and bounded by a byte capacity. get
 * looks a path up, drops the entry if the handler's modification time or length no longer match,
 * and loads misses through loadAndCache and readBytes. Before adding, makeRoom evicts the least
 * recently accessed entries, ordered by the inner QuickSort subclass. itemsByName and itemList
 * hold the same Item objects and cachedBytes tracks their total size; the public methods are
 * synchronized so the three stay consistent.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import stec.lang.QuickSort;

public class FileCache {

	private static final String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Software. All rights reserved.";

	/**
	 * Adapts the generic QuickSort to Item arrays, ordering ascending by lastAccessed so the
	 * longest-unused entry comes first.
	 */
	class QuickSortFileCacheItems extends QuickSort {
		public FileCache.Item[] sort (FileCache.Item[] objArray) {
			return (FileCache.Item[])super.sort(objArray);
		}
		public int compare(Object o1, Object o2) {
			FileCache.Item fc1 = (FileCache.Item)o1;
			FileCache.Item fc2 = (FileCache.Item)o2;
			long diff = fc1.lastAccessed - fc2.lastAccessed;
			// Returning only the sign of the long difference avoids narrowing a large gap to int,
			// where it could wrap and flip the order.
			return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
		}
		public int count(Object o) {
			FileCache.Item[] fc = (FileCache.Item[])o;
			return fc.length;
		}
		public Object extract(Object o, int i) {
			FileCache.Item[] fc = (FileCache.Item[])o;
			return fc[i];
		}
		public void replace(Object o, int i, Object replacement) {
			FileCache.Item[] fc = (FileCache.Item[])o;
			fc[i] = (FileCache.Item)replacement;
		}
	}

	/**
	 * One cached file: its canonical path (the hashtable key), the modification time seen at load,
	 * the time of the last hit (eviction order) and its bytes.
	 */
	class Item {
		String fname;
		long lastModified;
		long lastAccessed;
		byte[] bytes;
	}

	private int capacity;
	/**
	 * Sum of bytes.length over every item in itemList; each add and removal adjusts it.
	 */
	private int cachedBytes = 0;
	private Hashtable itemsByName = new Hashtable();
	private Vector itemList = new Vector();

	public FileCache(int capacity) {
		this.capacity = capacity;
	}

	public synchronized int size() {
		return cachedBytes;
	}

	public synchronized int capacity() {
		return capacity;
	}

	public synchronized int available() {
		return capacity-cachedBytes;
	}

	/**
	 * Shrinking first frees capacity-newCapacity bytes under the old limit; e.g. capacity 100,
	 * cached 90, new 60 calls makeRoom(40), evicting until at most 60 bytes remain.
	 */
	public synchronized void resize(int newCapacity) {
		if (newCapacity < capacity) {
			makeRoom(capacity-newCapacity);
		}
		capacity = newCapacity;
	}

	/**
	 * Compares the file's length with the whole capacity, not the current free space, since
	 * makeRoom can evict to make space.
	 */
	public synchronized boolean canCache(IOHandler fptr) {
		long filesize = fptr.length();
		if (filesize > capacity) {
			return false;
		}
		return true;
	}

	/**
	 * Does nothing when the path is not cached.
	 */
	public synchronized void remove(IOHandler fptr) throws IOException {
		String fname = fptr.getCanonicalPath();
		Object o;

		if ((o = itemsByName.get(fname)) != null) {
			Item item = (Item)o;
			if (item.bytes != null) {
				cachedBytes -= item.bytes.length;
			}
			itemList.removeElement(o);
			itemsByName.remove(fname);
		}
	}

	public synchronized byte[] get(IOHandler fptr) throws IOException {
		String fname = fptr.getCanonicalPath();
		Object o = itemsByName.get(fname);
		int byteCnt = (int)fptr.length();

		if (o == null) {
			// not in the cache
			if (byteCnt > capacity) {
				return null;
			}

			return loadAndCache(fname, fptr); // includes caching
		} else {
			// it's in the cache
			Item item = (Item)o;
			// The stale entry is unlinked and its size subtracted before reloading, so cachedBytes
			// never counts the file twice.
			if (fptr.lastModified() != item.lastModified
			|| byteCnt != item.bytes.length) {
				// cache entry is stale
				cachedBytes -= item.bytes.length;
				itemsByName.remove(fname);
				itemList.removeElement(item);
				if (byteCnt > capacity) {
					return null;
				}
				return loadAndCache(fname, fptr); // includes caching
			} else {
				// access is based on lastAccessed, so update this one
				item.lastAccessed = System.currentTimeMillis();

				return item.bytes;
			}
		}
	}

	/**
	 * Sizes the array from the handler's reported length; returns null if fewer bytes arrive, and
	 * a zero-length array for an empty file.
	 */
	private byte[] readBytes(IOHandler fptr) throws IOException {
		BufferedInputStream in =
				new BufferedInputStream(fptr.getInputStream() );
		byte[] b;
		try{
			int filesize = (int)fptr.length();
			b = new byte[filesize];
			int ofs = 0;

			if (filesize > 0) {
				int left = filesize, nread;
				// Other handlers are read in a loop until the array is full or the stream ends; a
				// FileIOHandler gets a single read call.
				if (!(fptr instanceof FileIOHandler)) {
					while( left > 0 && (nread = in.read(b, ofs, left))
							!= -1) {
						left -= nread;
						ofs += nread;
					}
				} else {
					if ((nread = in.read(b)) > 0) {
						left -= nread;
					}
				}

				// left should be 0, showing that we read the
				// whole file
				if (left != 0) {
					return null;
				}
			}
		}finally{
			// Closes the stream whether the read succeeds, comes up short or throws.
			in.close();
		}
		return b;
	}

	private byte[] loadAndCache(String fname, IOHandler fptr)
		throws IOException
	{
		// load
		byte[] b = readBytes(fptr);
		// A short read leaves the cache unchanged and passes null to the caller.
		if (b == null) {
			return null;
		}

		// cache
		int filesize = b.length;
		Item item = new Item();
		item.bytes = b;
		item.lastModified = fptr.lastModified();
		item.fname = fname;
		item.lastAccessed = System.currentTimeMillis();

		// Runs before the new item is added, so the new item is never a candidate for its own
		// eviction.
		makeRoom(filesize);

		cachedBytes += filesize;
		itemsByName.put(fname, item);
		itemList.addElement(item);

		return b;
	}

	/**
	 * Example: capacity 100, cached 80 as A (30 bytes, oldest) and B (50); needing 40, A is
	 * evicted, free space becomes 50 and the loop returns. The loop stops after n items even if
	 * space is still short.
	 */
	private void makeRoom(int bytesNeeded) {
		// evict the least recently accessed items first
		if (bytesNeeded > (capacity-cachedBytes)) {
			// we need to make room
			QuickSortFileCacheItems qs =
				new QuickSortFileCacheItems();

			int n = itemList.size();
			Item[] items = new Item[n];
			itemList.copyInto(items);
			Item[] sortedItems = qs.sort(items);

			for (int i=0; i < n; i++) {
				if ((capacity-cachedBytes) >= bytesNeeded) {
					// we've gotten enough space, bail
					return;
				}

				Item item = sortedItems[i];

				// remove the item
				cachedBytes -= item.bytes.length;
				itemList.removeElement(item);
				itemsByName.remove(item.fname);
			}
		}
	}

}
