// Stand-in for the pool manager's implementation: one manager per JVM.
package oracle.ucp.admin;

import java.util.HashMap;
import java.util.Map;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSourceImpl;

public class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {
	private static final UniversalConnectionPoolManagerImpl MANAGER = new UniversalConnectionPoolManagerImpl();
	private final Map<String, UniversalConnectionPool> pools = new HashMap<String, UniversalConnectionPool>();

	public static UniversalConnectionPoolManager getUniversalConnectionPoolManager() throws UniversalConnectionPoolException {
		return MANAGER;
	}

	@Override
	public synchronized void createConnectionPool(UniversalConnectionPoolAdapter adapter) throws UniversalConnectionPoolException {
		String name = adapter.getConnectionPoolName();
		if (pools.containsKey(name)) {
			throw new UniversalConnectionPoolException("a pool named " + name + " is already there");
		}
		pools.put(name, adapter.pool());
	}

	@Override
	public synchronized UniversalConnectionPool getConnectionPool(String name) throws UniversalConnectionPoolException {
		UniversalConnectionPool pool = pools.get(name);
		if (pool == null) {
			throw new UniversalConnectionPoolException("no pool named " + name);
		}
		return pool;
	}

	@Override
	public void purgeConnectionPool(String name) throws UniversalConnectionPoolException {
		((PoolDataSourceImpl.Pool) getConnectionPool(name)).purge();
	}

	@Override
	public void stopConnectionPool(String name) throws UniversalConnectionPoolException {
		((PoolDataSourceImpl.Pool) getConnectionPool(name)).stop();
	}

	@Override
	public synchronized void destroyConnectionPool(String name) throws UniversalConnectionPoolException {
		((PoolDataSourceImpl.Pool) getConnectionPool(name)).stop();
		pools.remove(name);
	}
}
