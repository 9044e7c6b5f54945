/*
 * Returns the first element of an Iterable, or null, and removes from a set every element an
 * iterator yields, handing back that same set.
 */
package oracle.dbtools.rt.util;

import java.util.Iterator;
import java.util.Set;

public abstract class Collections {

	public static <T> T first(Iterable<T> values) {
		Iterator<T> iter = values.iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		// An empty Iterable and a null first element both give null.
		return null;
	}

	public static <T> Set<T> removeAll(Set<T> items, Iterator<T> toRemove) {
		while (toRemove.hasNext()) {
			items.remove(toRemove.next());
		}
		return items;
	}
}
