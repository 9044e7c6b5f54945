package oracle.dbtools.rt.util;

import java.util.Iterator;

/**
 * Lazy iterator: advance() first runs on the first hasNext() or next() call, not in the
 * constructor. A null from advance() ends the iteration, so null elements can never be returned.
 */
public abstract class AbstractIterator<T> implements Iterator<T> {

	protected AbstractIterator() {
	}

	@Override
	public final boolean hasNext() {
		start();
		return item != null;
	}

	@Override
	public final T next() {
		start();
		T next = item;
		// Past the end this returns null instead of throwing, and advance() is called again.
		item = advance();
		return next;
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Called to obtain the next item of the iteration. In order for iteration
	 * to terminate, this method must return <code>null</code> eventually.
	 * 
	 * @return The next value to set, if any
	 */
	protected abstract T advance();

	// /////////////////////////////////////////////////////////////////////////
	// Private methods
	// /////////////////////////////////////////////////////////////////////////

	private void start() {
		if (!started) {
			item = advance();
			started = true;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Private data
	// /////////////////////////////////////////////////////////////////////////

	private T item;

	private boolean started = false;
}
