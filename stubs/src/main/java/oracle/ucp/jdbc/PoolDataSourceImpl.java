// Stand-in for the connection pool: keeps idle connections made by the named factory and lends them out.
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolStatistics;

/**
 * Honours the maximum pool size and the reuse count; the other limits, timeouts and the statement
 * cache are accepted and have no effect on the stand-in.
 */
public class PoolDataSourceImpl implements PoolDataSource, UniversalConnectionPoolAdapter {
	/** How long a borrower waits for a connection when all are lent out. */
	private static final long WAIT_MILLIS = 3000;

	private OracleDataSource factory;
	private String name, user, password, url;
	private int maxReuse, maxSize = Integer.MAX_VALUE;
	private Pool pool;

	@Override
	public void setConnectionFactoryClassName(String className) throws SQLException {
		try {
			factory = (OracleDataSource) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new SQLException("cannot make a connection factory of " + className, e);
		}
	}

	@Override
	public void setConnectionPoolName(String name) {
		this.name = name;
	}

	@Override
	public String getConnectionPoolName() {
		return name;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void setURL(String url) {
		this.url = url;
	}

	@Override
	public void setConnectionProperties(Properties props) {
	}

	@Override
	public void setMaxConnectionReuseCount(int count) {
		maxReuse = count;
	}

	@Override
	public int getMaxConnectionReuseCount() {
		return maxReuse;
	}

	@Override
	public void setMinPoolSize(int size) {
	}

	@Override
	public void setMaxPoolSize(int size) {
		maxSize = size;
	}

	@Override
	public void setInitialPoolSize(int size) {
	}

	@Override
	public void setInactiveConnectionTimeout(int seconds) {
	}

	@Override
	public void setAbandonedConnectionTimeout(int seconds) {
	}

	@Override
	public void setMaxStatements(int count) {
	}

	@Override
	public synchronized Pool pool() {
		if (pool == null) {
			pool = new Pool();
		}
		return pool;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return pool().borrow();
	}

	/** The pool of one data source. */
	public class Pool implements UniversalConnectionPool, UniversalConnectionPoolStatistics {
		private final Deque<Connection> idle = new ArrayDeque<Connection>();
		private final Map<Connection, Integer> uses = new HashMap<Connection, Integer>();
		private int borrowed;
		private boolean stopped;

		synchronized Connection borrow() throws SQLException {
			long end = System.currentTimeMillis() + WAIT_MILLIS;
			while (idle.isEmpty() && borrowed >= maxSize) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new SQLException("no free connection: all " + maxSize + " are lent out");
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					throw new SQLException(e);
				}
			}
			Connection physical = idle.poll();
			if (physical == null) {
				if (factory == null) {
					throw new SQLException("the pool has no connection factory");
				}
				factory.setURL(url);
				physical = factory.getConnection(user, password);
				uses.put(physical, 0);
			}
			uses.put(physical, uses.get(physical) + 1);
			borrowed++;
			return lend(physical);
		}

		/** @return a connection whose close gives the physical connection back */
		private Connection lend(final Connection physical) {
			final boolean[] closed = { false };
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, m, args) -> {
				switch (m.getName()) {
				case "close":
					if (!closed[0]) {
						closed[0] = true;
						giveBack(physical);
					}
					return null;
				case "isClosed":
					return closed[0];
				}
				if (closed[0]) {
					throw new SQLException("the connection is closed");
				}
				try {
					return m.invoke(physical, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
		}

		private synchronized void giveBack(Connection physical) throws SQLException {
			borrowed--;
			notifyAll();
			if (stopped || (maxReuse > 0 && uses.get(physical) >= maxReuse)) {
				uses.remove(physical);
				physical.close();
			} else {
				idle.push(physical);
			}
		}

		public synchronized void purge() {
			for (Connection c : idle) {
				uses.remove(c);
				try {
					c.close();
				} catch (SQLException e) {
				}
			}
			idle.clear();
		}

		public synchronized void stop() {
			stopped = true;
			purge();
		}

		@Override
		public UniversalConnectionPoolStatistics getStatistics() {
			return this;
		}

		@Override
		public synchronized int getBorrowedConnectionsCount() {
			return borrowed;
		}

		@Override
		public synchronized int getAvailableConnectionsCount() {
			return idle.size();
		}

		@Override
		public void setInitialPoolSize(int size) {
		}

		@Override
		public void setMinPoolSize(int size) {
		}

		@Override
		public synchronized void setMaxPoolSize(int size) {
			maxSize = size;
			notifyAll();
		}

		@Override
		public void setInactiveConnectionTimeout(int seconds) {
		}

		@Override
		public void setAbandonedConnectionTimeout(int seconds) {
		}

		@Override
		public void reconfigure(Properties settings) {
		}
	}
}
