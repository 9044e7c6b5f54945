// Stand-in for the pool adapter through which the pool manager creates a pool from a data source.
package oracle.ucp;

public interface UniversalConnectionPoolAdapter {
	/** @return the pool name the manager registers the pool under */
	String getConnectionPoolName();

	/** @return the pool of this adapter, made on first use */
	UniversalConnectionPool pool() throws UniversalConnectionPoolException;
}
