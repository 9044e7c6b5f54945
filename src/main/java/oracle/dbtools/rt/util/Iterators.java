package oracle.dbtools.rt.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;

public final class Iterators {

	private Iterators() {
		// not instantiable
	}

	public static <T> void add(Collection<T> c, Iterator<T> items) {
		while (items.hasNext()) {
			c.add(items.next());
		}
	}

	/**
	 * Compare two iterators element by element using <code>compareTo</code>. If
	 * all compared elements are equal, the shorter iteration is the lesser one.
	 *
	 * @param <T> A Comparable type
	 * @param i1 The first iterator
	 * @param i2 The second iterator. Neither may be <code>null</code>
	 *                
	 * @return a negative integer, zero, or a positive integer as <code>i1</code> is less than, equal to, or greater
	 *         than <code>i2</code>
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Object & Comparable<? super T>> int compare(final Iterator<? extends T> i1, final Iterator<? extends T> i2) {
		// Lexicographic: [1,2] vs [1,2,3] gives -1, and [1,3] vs [1,2,9] gives a positive value.
		// Elements from i1 must not be null.
		int c = 0;
		while (i1.hasNext()) {
			T v1 = i1.next();
			if (!i2.hasNext()) {
				c = 1;
				break;
			}
			T v2 = i2.next();
			c = v1.compareTo(v2);
			if (c != 0) {
				break;
			}
		}
		// Reached with c == 0 only when every element of i1 matched, so the longer i2 is the
		// greater one.
		if (c == 0 && i2.hasNext()) {
			c = -1;
		}
		return c;
	}

	public static final <T> Iterator<T> empty() {
		// Varargs with no items yields an iterator over an empty array.
		return Iterators.<T>iterator();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends Object & Comparable<? super T>> boolean equals(Iterator<? extends T> i1, Iterator<? extends T> i2) {
		return compare(i1, i2) == 0;
	}

	public static final <T> Iterator<T> iterator(final Enumeration<T> items) {
		return new Iterator<T>() {

			@Override
			public boolean hasNext() {
				return items.hasMoreElements();
			}

			@Override
			public T next() {
				return items.nextElement();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public String toString() {
				return items.toString();
			}
		};
	}

	public static final <T> Iterator<T> iterator(T... items) {
		return new ArrayIterator<T>(items);
	}

	public static String join(final Iterator<?> iter, final String separator) {
		StringBuilder b = new StringBuilder();
		while (iter.hasNext()) {
			Object i = iter.next();
			b.append(i);
			// The separator goes only between items, e.g. a,b,c gives "a,b,c". Null items appear
			// as "null".
			if (iter.hasNext()) {
				b.append(separator);
			}
		}
		return b.toString();
	}

	public static <T extends Object & Comparable<? super T>> T max(Iterator<? extends T> i) {
		// At least one element is required. Ties keep the earlier element because the comparison
		// is strict.
		T candidate = i.next();
		while (i.hasNext()) {
			T next = i.next();
			if (next.compareTo(candidate) > 0) {
				candidate = next;
			}
		}
		return candidate;
	}

	public static final <T> T next(Iterator<? extends T> items) {
		T next = nextOrNull(items);
		// A null element is treated like the end of the iteration.
		if (next == null) {
			throw new IllegalStateException("no more items");
		}
		return next;
	}

	public static final <T> T nextOrNull(Iterator<? extends T> items) {
		if (items.hasNext()) {
			return items.next();
		}
		return null;
	}

	public static final <T> Iterator<T> select(Iterator<? extends T> items, Selector<? extends T> condition) {
		return new SelectorIterator<T>(items, condition);
	}

	public static final <T> Iterator<T> sequence(Iterator<Iterator<T>> items) {
		return new SequencedIterator<T>(items);
	}

	/**
	 * Return a sub-set of the specified iterator.
	 * 
	 * @param <T>
	 *            The type of object returned by the iterator
	 * @param items
	 *            The iterator to sub-set. The sub-set points back to the original
	 *            iterator.
	 * @param count
	 *            The number of elements to include in the sub-set
	 * @return Iterator a sub-set of given <code>items</code>.
	 */
	public static <T> Iterator<T> subset(Iterator<? extends T> items, int count) {
		return new SubSetIterator<T>(items, count);
	}

	@SuppressWarnings("unchecked")
	public static final <X, Y> Iterator<Y> transform(Iterator<X> items, Transform<X, Y> transform) {
		// A null transform returns items unchanged through an unchecked cast. The caller must
		// ensure X and Y match.
		if (transform == null) {
			return (Iterator<Y>) items;
		}
		return new TransformIterator<X, Y>(items, transform);
	}

	/**
	 * Maintains state for an iterator.
	 * <p>
	 * The iterator wraps an array
	 *
	 * @param <T> The type of object returned by the iterator.
	 */
	private static final class ArrayIterator<T> implements Iterator<T> {

		private ArrayIterator(T[] items) {
			this.items = items;
		}

		@Override
		public boolean hasNext() {
			return pos < items.length;
		}

		@Override
		public T next() {
			// Callers must check hasNext(); past the end the array index throws.
			T item = items[pos];
			pos++;
			return item;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			return items.toString();
		}

		private final T[]items;
		private int pos = 0;
	}

	/**
	 * An iterator returning only those items of the source that match the
	 * specified condition.
	 *
	 * @param <T> the type of objects returned by the iterator.
	 */
	private static class SelectorIterator<T> extends AbstractIterator<T> implements Iterator<T> {

		/**
		 * Create a new iterator.
		 * 
		 * @param items
		 *            The items upon which the newly returned object is based.
		 * @param condition
		 *            The <code>Selector</code> an item of <code>items</code> must match.
		 */
		public SelectorIterator(final Iterator<? extends T> items, Selector<? extends T> condition) {
			this.items = items;
			this.condition = condition;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("SelectorIterator [");
			if (items != null) {
				builder.append("items=");
				builder.append(items);
				builder.append(", ");
			}
			if (condition != null) {
				builder.append("condition=");
				builder.append(condition);
			}
			builder.append("]");
			return builder.toString();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected T advance() {
			T item = null;
			boolean selected = false;
			// Non-matching items are skipped. A selected null item ends the iteration, because
			// AbstractIterator treats null as the end.
			while (!selected && items.hasNext()) {
				item = items.next();
				selected = ((Selector<T>) condition).apply(item);
			}
			return selected ? item : null;
		}

		private final Selector<? extends		T> condition;
		private final Iterator<? extends			T>	items;
	}

	/**
	 * Iterates over the items of a sequence of iterators, one after another.
	 * 
	 * @param <T> The type of object returned by the iterator
	 */
	private static class SequencedIterator<T> extends AbstractIterator<T> implements Closeable {

		/**
		 * Initialize iterator.
		 * 
		 * @param items
		 *            The iterators whose items are returned in turn
		 */
		public SequencedIterator(Iterator<Iterator<T>> items) {
			this.items = items;
		}

		@Override
		public void close() throws IOException {
			// Only iterators still pending in items are closed here.
			while (items.hasNext()) {
				Closeables.close(items.next());
			}
		}

		@Override
		protected final T advance() {
			T item = null;
			// Loops until it has a non-null item or runs out of iterators, so null elements inside
			// an inner iterator are skipped.
			while (item == null) {
				while (current == null && items.hasNext()) {
					Iterator<T> next = items.next();
					// Null or empty iterators are never made current; they are closed and passed
					// over.
					if (next != null && next.hasNext()) {
						current = next;
					} else {
						// empty iterator, close it
						Closeables.close(next);
					}
				}
				if (current == null) {
					break;
				}
				if (current.hasNext()) {
					item = current.next();
				} else {
					// Dropping the exhausted iterator makes the inner loop pull the next one.
					current = null;
				}
			}
			return item;
		}

		private Iterator<T> current = null;
		private final Iterator<Iterator<T>> items;
	}

	/**
	 * Represents a sub-set of the specified iterator.
	 * 
	 * @param <T>
	 *            The type of object returned by the iterator
	 */
	private static class SubSetIterator<T> implements Iterator<T> {

		/**
		 * Create a new sub-set of the specified iterator.
		 * 
		 * @param items
		 *            The backing iterator. Should not be returned to the caller.
		 * @param count
		 *            The number of elements to include in the sub-set
		 */
		public SubSetIterator(Iterator<? extends T> items, int count) {
			this.iter = items;
			this.count = count;
		}

		@Override
		public boolean hasNext() {
			// Stops at count or at the end of the source. Count 2 over [a,b,c] yields a,b and
			// leaves c in the shared source. A count of 0 or less yields nothing.
			return iter.hasNext() && pos < count;
		}

		@Override
		public T next() {
			T next = null;
			// Past count this returns null without touching the source.
			if (pos < count) {
				next = iter.next();
				pos++;
			}
			return next;
		}

		/**
		 * Removal of objects not supported.
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		private final int   count;
		private final Iterator<? extends T>		iter;
		private int pos = 0;
	}

	/**
	 * Maintains state for an iterator.
	 * <p>
	 * The iterator is the source is transformed using the specified transform
	 * object.
	 *
	 * @param <X> the type of objects in the source items
	 * @param <Y> the type of objects returned by the iterator.
	 */
	private static class TransformIterator<X, Y> implements Iterator<Y>, Closeable {

		/**
		 * Create a new iterator.
		 * 
		 * @param items
		 *            The items upon which the newly returned object is based.
		 * @param transform
		 *            The <code>Transform</code> to apply to source <code>items</code>.
		 */
		TransformIterator(Iterator<X> items, Transform<X, Y> transform) {
			this.items = items;
			this.transform = transform;
		}

		@Override
		public void close() throws IOException {
			// Closing is forwarded to the source so that chained iterators close their origin.
			Closeables.close(items);
		}

		@Override
		public boolean hasNext() {
			return items.hasNext();
		}

		@Override
		public Y next() {
			// The transform runs once for each next() call, lazily.
			return transform.apply(items.next());
		}

		/**
		 * Removal of objects not supported.
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return items.toString();
		}

		private final Iterator<X> items;
		private final Transform<X, Y> transform;
	}
}
