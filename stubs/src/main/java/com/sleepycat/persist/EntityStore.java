// Stand-in for the embedded store's entity store: indexes over entities kept in memory, written to a file in the environment folder at each commit and read back on open.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Sequence;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A transaction that writes holds the store's write lock until it ends, so other threads read
 * only committed entities.
 */
public class EntityStore {
	public EntityStore(Environment env, String storeName, StoreConfig config) {
		this.env = env;
		this.file = new File(env.getHome(), "store" + storeName + ".ser");
		if (file.exists()) {
			load(config.mutations);
		}
	}

	/**
	 * Nothing is pending: each commit has written the file.
	 */
	public void close() {
	}

	public Sequence getSequence(String name) {
		return write(null, t -> sequence(name));
	}

	@SuppressWarnings("unchecked")
	public <PK, E> PrimaryIndex<PK, E> getPrimaryIndex(Class<PK> primaryKeyClass, Class<E> entityClass) {
		return write(null, t -> {
			PrimaryIndex<PK, E> index = (PrimaryIndex<PK, E>) primaries.get(entityClass);
			if (index == null) {
				TreeMap<Object, Stored> table = tables.get(entityClass.getName());
				if (table == null) {
					tables.put(entityClass.getName(), table = new TreeMap<Object, Stored>());
				}
				primaries.put(entityClass, index = new PrimaryIndex<PK, E>(this, entityClass, table));
			}
			return index;
		});
	}

	/**
	 * keyClass and keyName go unchecked here. The library throws IllegalArgumentException for a
	 * name that is not a secondary key of the entity.
	 */
	public <SK, PK, E> SecondaryIndex<SK, PK, E> getSecondaryIndex(PrimaryIndex<PK, E> primaryIndex, Class<SK> keyClass,
			String keyName) {
		return new SecondaryIndex<SK, PK, E>(primaryIndex, keyName);
	}

	/**
	 * Runs the work under the write lock in the transaction, or in one of its own (committed at
	 * once) when txn is null.
	 */
	<T> T write(Transaction txn, Function<Transaction, T> work) {
		Transaction t = txn != null ? txn : env.beginTransaction(null, null);
		try {
			if (t.enlist(this, this::end)) {
				lock.writeLock().lock();
			}
			T result = work.apply(t);
			if (txn == null) {
				t.commit();
			}
			return result;
		} finally {
			if (txn == null) {
				t.abort();
			}
		}
	}

	<T> T read(Supplier<T> work) {
		lock.readLock().lock();
		try {
			return work.get();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Puts (stored not null) or removes the entity under the key, undone if the transaction aborts.
	 * Answers the stored form it replaces.
	 */
	Stored change(Transaction t, TreeMap<Object, Stored> table, Object key, Stored stored) {
		Stored old = stored == null ? table.remove(key) : table.put(key, stored);
		t.undo(() -> {
			if (old == null) {
				table.remove(key);
			} else {
				table.put(key, old);
			}
		});
		return old;
	}

	/**
	 * The entity with the key was deleted: deletes the entities that refer to it with CASCADE, and
	 * fails if one refers to it with ABORT.
	 */
	void deleted(Transaction t, Class<?> entityClass, Object key) {
		for (PrimaryIndex<?, ?> index : new ArrayList<PrimaryIndex<?, ?>>(primaries.values())) {
			for (Field field : Stored.fields(index.entityClass)) {
				SecondaryKey secondary = field.getAnnotation(SecondaryKey.class);
				if (secondary != null && secondary.relatedEntity() == entityClass) {
					List<Object> referring = new ArrayList<Object>();
					for (Map.Entry<Object, Stored> entry : index.table.entrySet()) {
						if (key.equals(entry.getValue().fields.get(field.getName()))) {
							referring.add(entry.getKey());
						}
					}
					for (Object primaryKey : referring) {
						if (secondary.onRelatedEntityDelete() == DeleteAction.ABORT) {
							throw new DatabaseException(index.entityClass.getName() + " " + primaryKey + " refers to "
									+ entityClass.getName() + " " + key, null);
						}
						// Every action but ABORT deletes the referring entity here, NULLIFY
						// included. The library's NULLIFY instead clears the referring key field
						// and keeps the entity.
						index.remove(t, primaryKey);
					}
				}
			}
		}
	}

	/**
	 * Must run under the write lock.
	 */
	Sequence sequence(String name) {
		Sequence sequence = sequences.get(name);
		if (sequence == null) {
			sequences.put(name, sequence = new Sequence());
		}
		return sequence;
	}

	boolean exists(Class<?> entityClass, Object key) {
		TreeMap<Object, Stored> table = tables.get(entityClass.getName());
		return table != null && table.containsKey(key);
	}

	private void end(boolean committed) {
		try {
			if (committed) {
				save();
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	@SuppressWarnings("unchecked")
	private void load(Mutations mutations) {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			sequences = (HashMap<String, Sequence>) in.readObject();
			tables = (HashMap<String, TreeMap<Object, Stored>>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new DatabaseException("Cannot read " + file + ": " + e, e);
		}
		if (mutations != null) {
			for (TreeMap<Object, Stored> table : tables.values()) {
				for (Iterator<Map.Entry<Object, Stored>> i = table.entrySet().iterator(); i.hasNext();) {
					Map.Entry<Object, Stored> entry = i.next();
					Stored stored = (Stored) Stored.evolve(entry.getValue(), mutations, EntityStore.class.getClassLoader());
					if (stored == null) {
						i.remove();
					} else {
						entry.setValue(stored);
					}
				}
			}
		}
	}

	/**
	 * Writes a new file and then moves it over the old one, so a failed write keeps the last commit.
	 */
	private void save() {
		File temp = new File(file.getPath() + ".tmp");
		try {
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
				out.writeObject(sequences);
				out.writeObject(tables);
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new DatabaseException("Cannot write " + file + ": " + e, e);
		}
	}

	private final Environment env;
	private final File file;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Map<Class<?>, PrimaryIndex<?, ?>> primaries = new HashMap<Class<?>, PrimaryIndex<?, ?>>();
	private HashMap<String, Sequence> sequences = new HashMap<String, Sequence>();
	private HashMap<String, TreeMap<Object, Stored>> tables = new HashMap<String, TreeMap<Object, Stored>>();
}
