// Stand-in for the embedded store's cursor: the index rows in its range as they were when it opened, deletes and updates passed to the primary index.
package com.sleepycat.persist;

import com.sleepycat.je.CacheMode;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class IndexCursor<V> implements EntityCursor<V> {
	IndexCursor(PrimaryIndex<?, V> primary, Transaction txn, List<Object[]> rows) {
		this.primary = primary;
		this.txn = txn;
		this.rows = rows;
	}

	@Override
	public void close() {
		// Closing only empties the rows, so first, next and count then answer null or 0, where JE
		// throws IllegalStateException on a closed cursor.
		rows = new ArrayList<Object[]>();
	}

	@Override
	public int count() {
		// Unpositioned, this stub answers 0, where JE throws IllegalStateException for an
		// uninitialized cursor.
		int count = 0;
		for (Object[] row : rows) {
			if (pos >= 0 && row[2] != null && row[0].equals(rows.get(pos)[0])) {
				count++;
			}
		}
		return count;
	}

	@Override
	public V current() {
		return pos < 0 || rows.get(pos)[2] == null ? null : primary.make((Stored) rows.get(pos)[2]);
	}

	@Override
	public V current(LockMode lockMode) {
		return current();
	}

	@Override
	public boolean delete() {
		if (pos < 0 || rows.get(pos)[2] == null) {
			return false;
		}
		rows.get(pos)[2] = null;
		return primary.deleteKey(txn, rows.get(pos)[1]);
	}

	@Override
	public EntityCursor<V> dup() {
		IndexCursor<V> dup = new IndexCursor<V>(primary, txn, rows);
		dup.pos = pos;
		return dup;
	}

	@Override
	public V first() {
		return move(-1, 1, ANY);
	}

	@Override
	public V first(LockMode lockMode) {
		return first();
	}

	@Override
	public CacheMode getCacheMode() {
		return cacheMode;
	}

	@Override
	public Iterator<V> iterator() {
		return new Iterator<V>() {
			@Override
			public boolean hasNext() {
				if (!ready) {
					next = IndexCursor.this.next();
					ready = true;
				}
				return next != null;
			}

			@Override
			public V next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				ready = false;
				return next;
			}

			private V next;
			private boolean ready;
		};
	}

	@Override
	public Iterator<V> iterator(LockMode lockMode) {
		return iterator();
	}

	@Override
	public V last() {
		return move(rows.size(), -1, ANY);
	}

	@Override
	public V last(LockMode lockMode) {
		return last();
	}

	@Override
	public V next() {
		return move(pos, 1, ANY);
	}

	@Override
	public V next(LockMode lockMode) {
		return next();
	}

	@Override
	public V nextDup() {
		return move(pos, 1, DUP);
	}

	@Override
	public V nextDup(LockMode lockMode) {
		return nextDup();
	}

	@Override
	public V nextNoDup() {
		return move(pos, 1, NO_DUP);
	}

	@Override
	public V nextNoDup(LockMode lockMode) {
		return nextNoDup();
	}

	@Override
	public V prev() {
		return move(pos < 0 ? rows.size() : pos, -1, ANY);
	}

	@Override
	public V prev(LockMode lockMode) {
		return prev();
	}

	@Override
	public V prevDup() {
		return move(pos, -1, DUP);
	}

	@Override
	public V prevDup(LockMode lockMode) {
		return prevDup();
	}

	@Override
	public V prevNoDup() {
		return move(pos < 0 ? rows.size() : pos, -1, NO_DUP);
	}

	@Override
	public V prevNoDup(LockMode lockMode) {
		return prevNoDup();
	}

	@Override
	public void setCacheMode(CacheMode cacheMode) {
		this.cacheMode = cacheMode;
	}

	/**
	 * Stores the entity under the current primary key.
	 */
	@Override
	public boolean update(V entity) {
		if (pos < 0 || rows.get(pos)[2] == null) {
			return false;
		}
		try {
			primary.keyField.set(entity, rows.get(pos)[1]);
		} catch (IllegalAccessException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		primary.put(txn, entity);
		rows.get(pos)[2] = Stored.of(entity);
		return true;
	}

	/**
	 * Steps from the row in the direction to the next row not deleted here: any, one under the
	 * current key (DUP) or one under another key (NO_DUP). Where none is found the position stays.
	 */
	private V move(int from, int direction, int dups) {
		Object key = pos < 0 ? null : rows.get(pos)[0];
		for (int i = from + direction; i >= 0 && i < rows.size(); i += direction) {
			Object[] row = rows.get(i);
			if (row[2] == null) {
				continue;
			}
			boolean same = row[0].equals(key);
			if (dups == DUP && !same) {
				return null;
			}
			if (dups != NO_DUP || !same) {
				pos = i;
				return primary.make((Stored) row[2]);
			}
		}
		return null;
	}

	private static final int ANY = 0, DUP = 1, NO_DUP = 2;

	private CacheMode cacheMode = CacheMode.DEFAULT;
	private int pos = -1;
	private final PrimaryIndex<?, V> primary;
	private List<Object[]> rows;
	private final Transaction txn;
}
