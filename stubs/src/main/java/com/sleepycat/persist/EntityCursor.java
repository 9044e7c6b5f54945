// Stand-in for the embedded store's cursor over the entities of an index, in key order.
package com.sleepycat.persist;

import com.sleepycat.je.CacheMode;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;

import java.util.Iterator;

public interface EntityCursor<V> extends Iterable<V> {
	void close() throws DatabaseException;

	/** The number of entities under the current key. */
	int count() throws DatabaseException;

	V current() throws DatabaseException;

	V current(LockMode lockMode) throws DatabaseException;

	/** Deletes the current entity from its primary index; false if it was already gone. */
	boolean delete() throws DatabaseException;

	/** A new cursor at the same position. */
	EntityCursor<V> dup() throws DatabaseException;

	V first() throws DatabaseException;

	V first(LockMode lockMode) throws DatabaseException;

	CacheMode getCacheMode();

	/** Moves with next() from the current position. */
	Iterator<V> iterator();

	Iterator<V> iterator(LockMode lockMode);

	V last() throws DatabaseException;

	V last(LockMode lockMode) throws DatabaseException;

	/** Unpositioned, moves to the first entity; null past the end. */
	V next() throws DatabaseException;

	V next(LockMode lockMode) throws DatabaseException;

	/** The next entity under the same key, else null. */
	V nextDup() throws DatabaseException;

	V nextDup(LockMode lockMode) throws DatabaseException;

	/** The first entity under the next key. */
	V nextNoDup() throws DatabaseException;

	V nextNoDup(LockMode lockMode) throws DatabaseException;

	V prev() throws DatabaseException;

	V prev(LockMode lockMode) throws DatabaseException;

	V prevDup() throws DatabaseException;

	V prevDup(LockMode lockMode) throws DatabaseException;

	V prevNoDup() throws DatabaseException;

	V prevNoDup(LockMode lockMode) throws DatabaseException;

	void setCacheMode(CacheMode cacheMode);

	/** Replaces the current entity, keeping its primary key. */
	boolean update(V entity) throws DatabaseException;
}
