package oracle.dbtools.rt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Iterator implementation which is driven by {@link #process()}.
 * 
 * 
 *
 * @param <T>
 */
abstract class VariableIterator<T> extends AbstractIterator<T> {
	
	/**
	 * Adds <code>item</code> to this iterator.
	 * 
	 * @param item
	 */
	protected final void add(T item) {
		items.add(item);
	}
	
	/**
	 * Returns <code>true</code> if there are no items to iterate.
	 * 
	 * Note, when there are no items in the iterator when {@link #advance()}
	 * is called {@link #process} will be called.
	 * 
	 * @return <code>true</code> if the iterator has no items.
	 */
	protected final boolean isEmpty() {
		return items.isEmpty();
	}
	
	/** 
	 * If the iterator is empty calls {@link #process} to populate the iterator
	 * then returning the first item in the iterator (while removing it from the
	 * iterator).
	 */
	@Override
	protected final T advance() {
		T item = null;
		if (items.isEmpty()) {
			// process is called at most once per advance. If it adds nothing, advance returns
			// null.
			process();
		}
		if (!items.isEmpty()) {
			// Items leave in the order they were added.
			item = items.get(0);
			items.remove(0);
		}
		return item;
	}
	
	/**
	 * Template method for additional processing when {@link #advance()}
	 * is called and the iteration is currently empty.
	 * 
	 * This method should populate the iterator with items via {@link #add(Object)}.
	 */
	protected abstract void process();
	
	private final List<T> items = new ArrayList<T>();
}
