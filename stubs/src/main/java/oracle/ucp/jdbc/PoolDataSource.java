// Stand-in for the connection pool's data source.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface PoolDataSource {
	void setConnectionFactoryClassName(String className) throws SQLException;

	void setConnectionPoolName(String name) throws SQLException;

	String getUser();

	void setUser(String user) throws SQLException;

	void setPassword(String password) throws SQLException;

	void setURL(String url) throws SQLException;

	void setConnectionProperties(Properties props) throws SQLException;

	void setMaxConnectionReuseCount(int count) throws SQLException;

	int getMaxConnectionReuseCount();

	void setMinPoolSize(int size) throws SQLException;

	void setMaxPoolSize(int size) throws SQLException;

	void setInitialPoolSize(int size) throws SQLException;

	void setInactiveConnectionTimeout(int seconds) throws SQLException;

	void setAbandonedConnectionTimeout(int seconds) throws SQLException;

	void setMaxStatements(int count) throws SQLException;

	/** Borrows a connection; closing it gives it back to the pool. */
	Connection getConnection() throws SQLException;
}
