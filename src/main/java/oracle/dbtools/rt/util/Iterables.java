/*
 * Iterable versions of the Iterators helpers, each taking a fresh iterator from its Iterable and
 * delegating. select and transform return lazy views whose iterator() builds a new filtered or
 * mapped iterator on every call, so the source is re-read each time they are iterated. iterable
 * wraps a varargs array in the same way.
 */
package oracle.dbtools.rt.util;

import java.util.Collection;
import java.util.Iterator;

public class Iterables {

	private Iterables() {
		// not instantiable
	}

	public static <T> void add(Collection<T> collection, Iterable<T> items) {
		Iterators.add(collection, items.iterator());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Object & Comparable<? super T>> int compare(Iterable<? extends T> i1, Iterable<? extends T> i2) {
		return Iterators.compare(i1.iterator(), i2.iterator());
	}

	public static <T> boolean contains(Iterable<? extends T> items, Selector<? extends T> condition) {
		// A matching element that is itself null makes this return false, because selectFirst
		// reports no match as null.
		return null != selectFirst(items, condition);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Object & Comparable<? super T>> boolean equals(Iterable<? extends T> i1, Iterable<? extends T> i2) {
		return Iterators.equals(i1.iterator(), i2.iterator());
	}

	public static final <T> T first(Iterable<? extends T> items) {
		// An empty Iterable gives null, just as a null first element does.
		return Iterators.nextOrNull(items.iterator());
	}

	public static final <T> Iterable<T> iterable(T... items) {
		// The array is held, not copied, so later changes to it show up during iteration.
		return new ArrayIterable<T>(items);
	}

	public static String join(final Iterable<?> items, final String separator) {
		return Iterators.join(items.iterator(), separator);
	}

	public static final <T> Iterable<T> select(final Iterable<? extends T> items, final Selector<? extends T> condition) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return Iterators.select(items.iterator(), condition);
			}

			@Override
			public String toString() {
				return "[" + items + "," + condition + "]";
			}
		};
	}

	public static final <T> T selectFirst(Iterable<? extends T> items, Selector<? extends T> condition) {
		return Iterators.nextOrNull(Iterators.select(items.iterator(), condition));
	}

	public static final <X, Y> Iterable<Y> transform(final Iterable<X> items, final Transform<X, Y> transform) {
		return new Iterable<Y>() {
			@Override
			public Iterator<Y> iterator() {
				// A null transform yields the source elements unchanged, because
				// Iterators.transform then returns the source iterator.
				return Iterators.transform(items.iterator(), transform);
			}

			@Override
			public String toString() {
				return "[" + items + "," + transform + "]";
			}
		};
	}

	private static final class ArrayIterable<T> implements Iterable<T> {

		private ArrayIterable(T[] items) {
			this.items = items;
		}

		@Override
		public Iterator<T> iterator() {
			return Iterators.iterator(items);
		}

		@Override
		public String toString() {
			// An array's toString shows its type and hash code, not its elements.
			return items.toString();
		}

		private final T[] items;
	}
}
