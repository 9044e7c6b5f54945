/*
 * Static Map helpers that test whether every entry of one map appears in another and render a map
 * as delimited text. Others select the values whose keys satisfy a Selector through lazy Iterables
 * views, and build an insertion-ordered map from alternating key and value strings.
 */
package oracle.dbtools.rt.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

	private Maps() {
		// not instantiable
	}

	public static final <K, V> boolean contains(Map<K, V> items, Map<K, V> subset) {
		for (K k : subset.keySet()) {
			V expected = items.get(k);
			V actual = subset.get(k);
			// A key that maps to null in items fails even when subset also maps it to null, since
			// equality is checked only against a non-null expected value.
			if (null == expected || !expected.equals(actual)) {
				return false;
			}
		}
		return true;
	}

	public static String join(Map<?, ?> items, String delimiter, String separator) {
		StringBuilder b = new StringBuilder();
		Iterator<?> iter = items.keySet().iterator();
		while (iter.hasNext()) {
			Object k = iter.next();
			Object v = items.get(k);
			b.append(k);
			b.append(delimiter);
			b.append(v);
			// Example: {a=1, b=2} with "=" and ", " gives "a=1, b=2", in the map's key order.
			if (iter.hasNext()) {
				b.append(separator);
			}
		}
		return b.toString();
	}

	public static final <K, V> Iterable<V> select(Map<K, V> items, final Selector<K> condition) {
		// The result is a view, so each iteration reads the map's entry set again and sees later
		// changes.
		return Iterables.transform(Iterables.select(items.entrySet(), new Selector<Map.Entry<K, V>>() {
			@Override
			public Boolean apply(Map.Entry<K, V> x) {
				return condition.apply(x.getKey());
			}
		}), new Transform<Map.Entry<K, V>, V>() {
			@Override
			public V apply(Map.Entry<K, V> x) {
				return x.getValue();
			}
		});
	}

	public static final <K, V> V selectFirst(Map<K, V> items, final Selector<K> condition) {
		return Iterators.nextOrNull(select(items, condition).iterator());
	}

	public static Map<String, String> toMap(String... propertyPairs) {
		// keep order of supplied properties
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (int i = 0; i < propertyPairs.length; i++) {
			String key = propertyPairs[i];
			// ++i takes the value and the loop's i++ moves to the next key: ("a","1","b","2")
			// gives {a=1, b=2}; an odd count throws ArrayIndexOutOfBoundsException, and a repeated
			// key keeps its first position but takes the last value.
			String value = propertyPairs[++i];
			properties.put(key, value);
		}
		return properties;

	}
}
