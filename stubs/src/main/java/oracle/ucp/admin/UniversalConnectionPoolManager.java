// Stand-in for the pool manager, which keeps the pools by name.
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager {
	void createConnectionPool(UniversalConnectionPoolAdapter adapter) throws UniversalConnectionPoolException;

	UniversalConnectionPool getConnectionPool(String name) throws UniversalConnectionPoolException;

	/** Closes the pool's idle connections. */
	void purgeConnectionPool(String name) throws UniversalConnectionPoolException;

	void stopConnectionPool(String name) throws UniversalConnectionPoolException;

	void destroyConnectionPool(String name) throws UniversalConnectionPoolException;
}
