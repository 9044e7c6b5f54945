package oracle.dbtools.rt.util;

import java.io.Closeable;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;

/**
 * A convenience class for writing an iterator which maps an input set to an
 * output set where the mapping from input set to output set is not one to
 * one. Subclasses must implement the <code>process(X)</code> method which
 * adds zero-to-many output objects for each input object encountered.
 *
 * @param <X> the type of object in the source iterator
 * @param <Y> the type of object returned by the iterator
 */
public abstract class M2NIterator<X, Y> extends VariableIterator<Y> implements Closeable {

	/**
	 * Perform processing of an input object.
	 * 
	 * @param item The input object to process.
	 */
	protected abstract void process(X item);

	/**
	 * Create a new iterator iterating {@code src}.
	 * 
	 * @param src The iterator over which to iterate.
	 */
	protected M2NIterator(Iterator<X> src) {
		this.src = src;
	}

	@Override
	public final void close() {
		// Closing is forwarded to the source iterator.
		Closeables.close(src);
	}

	@Override
	protected void process() {
		// Source items are read only while isEmpty() holds. Inputs yielding no output are passed
		// over, and reading stops once one does, so the source is consumed lazily.
		while (srcHasNext() && isEmpty()) {
			X item = srcNext();
			process(item);
		}
	}

	/**
	 * Get the next value from the source iterator.
	 * 
	 * @return The next value from the source iterator.
	 */
	protected X srcNext() {
		// process() reads the source only through srcNext and srcHasNext, so subclasses can
		// override both to change source access.
		return src.next();
	}

	/**
	 * Determine whether any more values are available from the source iterator.
	 * 
	 * @return true If and only if one or more additional values are available from
	 *         the source iterator.
	 */
	protected boolean srcHasNext() {
		return src.hasNext();
	}

	private final Iterator<X> src;
}
