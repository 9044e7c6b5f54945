// Stand-in for the connection pool's statistics.
package oracle.ucp;

public interface UniversalConnectionPoolStatistics {
	int getBorrowedConnectionsCount();

	int getAvailableConnectionsCount();
}
