/*
 * Static helpers over varargs arrays: build a HashSet, test membership with equals, and join
 * arrays into one typed array, where the three-argument flatten chains the two other overloads.
 */
package oracle.dbtools.rt.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Arrays {

	public static <T> Set<T> asSet(T... elements) {
		Set<T> s = new HashSet<T>();
		s.addAll(java.util.Arrays.asList(elements));
		return s;
	}

	public static <T> boolean contains(T e, T... ts) {
		boolean contains = false;
		for (T t : ts) {
			// The probe e must not be null, while null entries in ts are simply unequal to it.
			if (e.equals(t)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	public static <T> T[] flatten(T[]... arrays) {
		List<T> flattened = new ArrayList<T>();
		for (T[] array : arrays) {
			if (null != array) {
				flattened.addAll(java.util.Arrays.asList(array));
			}
		}
		for (T[] array : arrays) {
			if (null != array) {
				// toArray takes its runtime element type from the first non-null input, and if
				// that array is long enough it is filled and returned, so a single array comes
				// back as itself; all-null input gives null.
				return flattened.toArray(array);
			}
		}
		return null;
	}

	public static <T> T[] flatten(T[] array, T... objects) {
		List<T> flattened = new ArrayList<T>(java.util.Arrays.asList(array));
		for (T object : objects) {
			if (null != object) {
				flattened.add(object);
			}
		}
		return flattened.toArray(array);
	}

	public static <T> T[] flatten(T[] first, T[] second, T... rest)  {
		return flatten(first, flatten(second, rest));
	}

}
