// Stand-in for the connection pool as the pool manager holds it.
package oracle.ucp;

import java.util.Properties;

public interface UniversalConnectionPool {
	UniversalConnectionPoolStatistics getStatistics();

	void setInitialPoolSize(int size) throws UniversalConnectionPoolException;

	void setMinPoolSize(int size) throws UniversalConnectionPoolException;

	void setMaxPoolSize(int size) throws UniversalConnectionPoolException;

	void setInactiveConnectionTimeout(int seconds) throws UniversalConnectionPoolException;

	void setAbandonedConnectionTimeout(int seconds) throws UniversalConnectionPoolException;

	/** Applies the given settings, e.g. jdbc.MaxStatementsLimit. */
	void reconfigure(Properties settings) throws UniversalConnectionPoolException;
}
