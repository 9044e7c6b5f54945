package oracle.dbtools.apex.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class LRUCache<K, V> extends LinkedHashMap<K, V> implements Serializable {
	private static final long serialVersionUID = 45;

	private static final int DEFAULT_MAX_ENTRIES = 100;

	public LRUCache() {
		// The final true selects access order, so every get() moves its entry to the end and the
		// eldest entry is the least recently used one.
		super(DEFAULT_MAX_ENTRIES + 1, .75F, true);
		_maxEntries = DEFAULT_MAX_ENTRIES;
	}

	public LRUCache(int maxEntries) {
		super(maxEntries + 1, .75F, true);
		_maxEntries = maxEntries;
	}

	public LRUCache(int maxEntries, float loadFactor) {
		super(maxEntries + 1, loadFactor, true);
		_maxEntries = maxEntries;
	}

	/**
	 * Returns <tt>true</tt> if this <code>LRUCache</code> has more entries than
	 * the maximum specified when it was created. If the eldest entry is then a
	 * <code>CacheInfo</code> backed by a file, that file is deleted.
	 *
	 * <p>This method <em>does not</em> remove the entry from the underlying
	 * <code>Map</code>; it relies on the implementation of
	 * <code>LinkedHashMap</code> to do that, as documented in the JavaDoc for
	 * <code>LinkedHashMap</code>.
	 *
	 * @param eldest
	 *            the least recently accessed <code>Entry</code>
	 * @return <tt>true</tt> if the oldest entry should be removed from the
	 *         <tt>Map</tt>; <tt>false</tt> if no entry should be removed
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Called after each insertion, so the size exceeds the limit by at most one. With a limit
		// of 100, the 101st put evicts exactly one entry and leaves 100.
		if (size() > _maxEntries) {
			if (eldest.getValue() instanceof CacheInfo) {
				// is a cache file then remove that also
				CacheInfo c = (CacheInfo)eldest.getValue();
				if (c.getFile() != null) {
					// The backing file is deleted before the map drops the entry, and the result
					// of the delete is ignored.
					c.getFile().delete();
				}
			}
			return true;
		}
		return false;
	}

	protected int getMaxEntries() {
		return _maxEntries;
	}

	private int _maxEntries;
}
