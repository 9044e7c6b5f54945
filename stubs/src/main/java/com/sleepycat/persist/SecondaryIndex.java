// Stand-in for the embedded store's secondary index: the entities of a primary index by the value of one of their fields.
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;

import java.util.List;

public class SecondaryIndex<SK, PK, E> {
	SecondaryIndex(PrimaryIndex<PK, E> primary, String keyName) {
		this.primary = primary;
		this.keyName = keyName;
	}

	/**
	 * The first entity, by primary key, with the key; null if none.
	 */
	public E get(SK key) {
		List<Object[]> rows = primary.rows(keyName, key, true, key, true);
		return rows.isEmpty() ? null : primary.make((Stored) rows.get(0)[2]);
	}

	public EntityCursor<E> entities(SK fromKey, boolean fromInclusive, SK toKey, boolean toInclusive) {
		return entities(null, fromKey, fromInclusive, toKey, toInclusive, null);
	}

	public EntityCursor<E> entities(Transaction txn, SK fromKey, boolean fromInclusive, SK toKey, boolean toInclusive,
			CursorConfig config) {
		return new IndexCursor<E>(primary, txn, primary.rows(keyName, fromKey, fromInclusive, toKey, toInclusive));
	}

	private final String keyName;
	private final PrimaryIndex<PK, E> primary;
}
