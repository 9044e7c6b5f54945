// Stand-in for the embedded store's primary index: entities of one class by primary key, keys left 0 taken from the named sequence.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrimaryIndex<PK, E> {
	PrimaryIndex(EntityStore store, Class<E> entityClass, TreeMap<Object, Stored> table) {
		this.store = store;
		this.entityClass = entityClass;
		this.table = table;
		Field key = null;
		for (Field field : Stored.fields(entityClass)) {
			if (field.isAnnotationPresent(PrimaryKey.class)) {
				key = field;
			}
		}
		if (key == null) {
			throw new IllegalArgumentException(entityClass.getName() + " has no primary key");
		}
		keyField = key;
		String name = keyField.getAnnotation(PrimaryKey.class).sequence();
		sequence = name.isEmpty() ? null : name;
	}

	/**
	 * Deletes the entity, and with it the entities that cascade from it.
	 */
	public boolean delete(Transaction txn, PK key) {
		return deleteKey(txn, key);
	}

	/**
	 * Each call answers a new copy of the stored entity.
	 */
	public E get(PK key) {
		return get(null, key, null);
	}

	public E get(Transaction txn, PK key, LockMode lockMode) {
		Stored stored = store.read(() -> table.get(key));
		return stored == null ? null : make(stored);
	}

	public EntityCursor<E> entities() {
		return new IndexCursor<E>(this, null, rows(null, null, true, null, true));
	}

	/**
	 * Stores a copy of the entity; a key that is 0 or null is first set from the sequence. Unique
	 * secondary keys must be free and related entities must exist. Answers the entity replaced.
	 */
	public E put(Transaction txn, E entity) {
		return store.write(txn, t -> {
			try {
				Object key = keyField.get(entity);
				if (sequence != null && (key == null || ((Number) key).longValue() == 0)) {
					keyField.set(entity, key = store.sequence(sequence).get(t, 1));
				}
				Stored stored = (Stored) Stored.of(entity);
				check(key, stored);
				Stored old = store.change(t, table, key, stored);
				return old == null ? null : make(old);
			} catch (IllegalAccessException e) {
				throw new DatabaseException(e.getMessage(), e);
			}
		});
	}

	boolean deleteKey(Transaction txn, Object key) {
		return store.write(txn, t -> remove(t, key));
	}

	/**
	 * Must run under the write lock.
	 */
	boolean remove(Transaction t, Object key) {
		Stored old = store.change(t, table, key, null);
		if (old != null) {
			store.deleted(t, entityClass, key);
		}
		return old != null;
	}

	E make(Stored stored) {
		return entityClass.cast(Stored.make(stored, entityClass, entityClass.getClassLoader()));
	}

	/**
	 * Rows of key (the field's value, or the primary key when keyName is null), primary key and
	 * stored form, in key order and then primary key order; a null bound is open.
	 */
	List<Object[]> rows(String keyName, Object from, boolean fromInclusive, Object to, boolean toInclusive) {
		List<Object[]> rows = store.read(() -> {
			List<Object[]> found = new ArrayList<Object[]>();
			for (Map.Entry<Object, Stored> entry : table.entrySet()) {
				Object key = keyName == null ? entry.getKey() : entry.getValue().fields.get(keyName);
				if (key != null && within(key, from, fromInclusive, 1) && within(key, to, toInclusive, -1)) {
					found.add(new Object[] { key, entry.getKey(), entry.getValue() });
				}
			}
			return found;
		});
		rows.sort((a, b) -> compare(a[0], b[0]));
		return rows;
	}

	private void check(Object key, Stored stored) {
		for (Field field : Stored.fields(entityClass)) {
			SecondaryKey secondary = field.getAnnotation(SecondaryKey.class);
			Object value = stored.fields.get(field.getName());
			if (secondary == null || value == null) {
				continue;
			}
			// Only ONE_TO_ONE keys are checked for uniqueness here; the library also keeps
			// ONE_TO_MANY keys unique.
			if (secondary.relate() == Relationship.ONE_TO_ONE) {
				for (Map.Entry<Object, Stored> entry : table.entrySet()) {
					if (!entry.getKey().equals(key) && value.equals(entry.getValue().fields.get(field.getName()))) {
						throw new DatabaseException("Unique key " + field.getName() + " " + value + " is already used", null);
					}
				}
			}
			if (secondary.relatedEntity() != void.class && !store.exists(secondary.relatedEntity(), value)) {
				throw new DatabaseException("No " + secondary.relatedEntity().getName() + " " + value + " for "
						+ field.getName(), null);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		return ((Comparable) a).compareTo(b);
	}

	private static boolean within(Object key, Object bound, boolean inclusive, int side) {
		if (bound == null) {
			return true;
		}
		int c = compare(key, bound) * side;
		return c > 0 || c == 0 && inclusive;
	}

	final Class<E> entityClass;
	final Field keyField;
	private final String sequence;
	private final EntityStore store;
	final TreeMap<Object, Stored> table;
}
