/*
 * Opens a transactional JE Environment in a "bdb" folder under the Home folder, plus an
 * EntityStore on top of it. The store's class-evolution mutations come from every Converter,
 * Deleter and Renamer service that ServiceLocator returns. setHome must run before activate, and
 * deactivate closes the store and then the environment. Callers get the store from entityStore(),
 * begin transactions with newTransaction, and end them with the static commit or abort, which both
 * ignore null.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.je.CacheMode;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Converter;
import com.sleepycat.persist.evolve.Deleter;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import java.io.File;
import java.util.Iterator;

import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Files;
import oracle.dbtools.rt.util.ResourceTracker;

@Service
public class DataStore {
	public EntityStore entityStore() {
		return entityStore;
	}

	public Transaction newTransaction() {
		return newTransaction(null);
	}

	public Transaction newTransaction(Transaction parent) {
		// The parent goes straight to the environment; the null config gives the environment's
		// default transaction settings.
		return environment.beginTransaction(parent, null);
	}

	protected void activate(ServiceProperties props) {
		// Dereferences home, so setHome must have been called first; with a home folder of /data
		// the environment lives in /data/bdb.
		final File envPath = Files.file(home.home(), BDB_FOLDER);
		// The Environment constructor needs an existing directory, so it is created first, along
		// with any missing parents.
		if (!envPath.exists()) {
			envPath.mkdirs();
		}

		final EnvironmentConfig envConfig = new EnvironmentConfig();
		// Allow-create lets the first start create the environment files; transactional mode backs
		// newTransaction and the transactional store below.
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		environment = new Environment(envPath, envConfig);

		final StoreConfig storeConfig = new StoreConfig();
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(true);
		// Mutations go on the config before the store is opened, because the store reads them when
		// it opens to evolve stored classes.
		activateStoreMutations(storeConfig);
		entityStore = new EntityStore(environment, "", storeConfig);
	}

	/**
	 * Collects every Converter, Deleter and Renamer found into one Mutations object; if none are
	 * found, the store gets an empty Mutations.
	 */
	private void activateStoreMutations(final StoreConfig storeConfig) {
		final Mutations mutations = new Mutations();

		for (Converter converter : ServiceLocator.acquireAll(Converter.class)) {
			mutations.addConverter(converter);
		}
		
		for(Deleter deleter: ServiceLocator.acquireAll(Deleter.class)) {
			mutations.addDeleter(deleter);
		}

		for (Renamer renamer : ServiceLocator.acquireAll(Renamer.class)) {
			mutations.addRenamer(renamer);
		}

		storeConfig.setMutations(mutations);
	}

	protected void deactivate(ServiceProperties props) {
		// The store is closed before its environment, since the store's databases live inside that
		// environment.
		entityStore.close();
		environment.close();
	}

	protected void setHome(Home home) {
		this.home = home;
	}

	/**
	 * Null-tolerant so that cleanup code can call it even when no transaction was begun.
	 */
	public static void abort(final Transaction t) {
		if (t != null) {
			t.abort();
		}
	}

	public static void commit(final Transaction t) {
		if (t != null) {
			// A transaction that is no longer valid is aborted instead of committed.
			if (!t.isValid()) {
				t.abort();
			} else {
				t.commit();
			}
		}
	}

	/**
	 * Closing the returned wrapper releases the cursor from ResourceTracker and then closes the
	 * underlying cursor.
	 */
	public static <T> EntityCursor<T> track(EntityCursor<T> cursor) {
		return new TrackedEntityCursor<>(cursor);
	}

	/**
	 * Forwards each EntityCursor call to the wrapped cursor; only close and dup add behaviour.
	 */
	private static final class TrackedEntityCursor<T> implements EntityCursor<T> {
		private TrackedEntityCursor(EntityCursor<T> cursor) {
			this.cursor = cursor;
		}

		@Override
		public void close() throws DatabaseException {
			// Released first, so the tracker entry is dropped even if close then throws.
			ResourceTracker.release(cursor);

			cursor.close();
		}

		@Override
		public int count() throws DatabaseException {
			return cursor.count();
		}

		@Override
		public T current() throws DatabaseException {
			return cursor.current();
		}

		@Override
		public T current(LockMode lockMode) throws DatabaseException {
			return cursor.current(lockMode);
		}

		@Override
		public boolean delete() throws DatabaseException {
			return cursor.delete();
		}

		@Override
		public EntityCursor<T> dup() throws DatabaseException {
			// The duplicate is wrapped as well, so its close also releases it from the tracker.
			return track(cursor.dup());
		}

		@Override
		public T first() throws DatabaseException {
			return cursor.first();
		}

		@Override
		public T first(LockMode lockMode) throws DatabaseException {
			return cursor.first(lockMode);
		}

		@Override
		public CacheMode getCacheMode() {
			return cursor.getCacheMode();
		}

		@Override
		public Iterator<T> iterator() {
			// Returns the wrapped cursor's iterator unchanged, with no tracking wrapper.
			return cursor.iterator();
		}

		@Override
		public Iterator<T> iterator(LockMode lockMode) {
			return cursor.iterator(lockMode);
		}

		@Override
		public T last() throws DatabaseException {
			return cursor.last();
		}

		@Override
		public T last(LockMode lockMode) throws DatabaseException {
			return cursor.last(lockMode);
		}

		@Override
		public T next() throws DatabaseException {
			return cursor.next();
		}

		@Override
		public T next(LockMode lockMode) throws DatabaseException {
			return cursor.next(lockMode);
		}

		@Override
		public T nextDup() throws DatabaseException {
			return cursor.nextDup();
		}

		@Override
		public T nextDup(LockMode lockMode) throws DatabaseException {
			return cursor.nextDup(lockMode);
		}

		@Override
		public T nextNoDup() throws DatabaseException {
			return cursor.nextNoDup();
		}

		@Override
		public T nextNoDup(LockMode lockMode) throws DatabaseException {
			return cursor.nextNoDup(lockMode);
		}

		@Override
		public T prev() throws DatabaseException {
			return cursor.prev();
		}

		@Override
		public T prev(LockMode lockMode) throws DatabaseException {
			return cursor.prev(lockMode);
		}

		@Override
		public T prevDup() throws DatabaseException {
			return cursor.prevDup();
		}

		@Override
		public T prevDup(LockMode lockMode) throws DatabaseException {
			return cursor.prevDup(lockMode);
		}

		@Override
		public T prevNoDup() throws DatabaseException {
			return cursor.prevNoDup();
		}

		@Override
		public T prevNoDup(LockMode lockMode) throws DatabaseException {
			return cursor.prevNoDup(lockMode);
		}

		@Override
		public void setCacheMode(CacheMode cacheMode) {
			cursor.setCacheMode(cacheMode);
		}

		@Override
		public boolean update(T entity) throws DatabaseException {
			return cursor.update(entity);
		}

		private final EntityCursor<T> cursor;
	}

	private EntityStore entityStore;
	private Environment environment;
	/**
	 * Injected through setHome and read in activate to place the environment folder.
	 */
	@Reference
	private Home home;

	private static final String BDB_FOLDER = "bdb";
}
