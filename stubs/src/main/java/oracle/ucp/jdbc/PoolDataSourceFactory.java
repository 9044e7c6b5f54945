// Stand-in for the connection pool's data source factory.
package oracle.ucp.jdbc;

import java.sql.SQLException;

public class PoolDataSourceFactory {
	public static PoolDataSource getPoolDataSource() throws SQLException {
		return new PoolDataSourceImpl();
	}
}
