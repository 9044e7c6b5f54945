// Stand-in for a database session: the driver's connection, with the session's package state.
package standin.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.internal.OracleResultSet;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

/**
 * Plain SQL goes to the session's H2 connection as it is; PL/SQL blocks (prepareCall, or
 * prepareStatement of a begin/declare block) go to the interpreter, {@link Call}. Each package
 * class has one instance per session, made on first use: its fields are the package state.
 */
public final class Session {
	private static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();
	/** Returned by a handler to pass the call on to the wrapped object. */
	private static final Object PASS = new Object();

	private final Connection h2;
	private final String user, url;
	private final Map<Class<?>, Pkg> packages = new HashMap<Class<?>, Pkg>();
	private final Connection connection;

	interface Handler {
		Object handle(Object proxy, Method m, Object[] args) throws Exception;
	}

	Session(Connection h2, String user, String url) {
		this.h2 = h2;
		this.user = user;
		this.url = url;
		connection = proxy(Connection.class, h2, (p, m, a) -> {
			switch (m.getName()) {
			case "prepareCall":
				return new Call(this, (String) a[0]).statement();
			case "prepareStatement":
				return Call.isBlock((String) a[0]) ? new Call(this, (String) a[0]).statement() : PASS;
			case "close":
				packages.clear();
				return PASS;
			}
			return PASS;
		});
	}

	/** @return the session whose statement runs on this thread (for the H2 functions) */
	public static Session current() {
		return CURRENT.get();
	}

	/** @return the session's H2 connection, for the packages' own SQL */
	public Connection h2() {
		return h2;
	}

	/** @return the user logged on, which is also the current schema */
	public String user() {
		return user;
	}

	Connection connection() {
		return connection;
	}

	/** @return the session's instance of a package class, made on first use */
	public synchronized <T extends Pkg> T pkg(Class<T> cls) {
		Pkg pkg = packages.get(cls);
		if (pkg == null) {
			try {
				pkg = cls.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			pkg.session = this;
			packages.put(cls, pkg);
		}
		return cls.cast(pkg);
	}

	/** Drops the package state of the session. */
	public synchronized void reset() {
		packages.clear();
	}

	/**
	 * Wraps a JDBC object so that the calls run as this session; results that are statements, result
	 * sets, metadata or the connection are wrapped in turn.
	 */
	<T> T proxy(Class<T> type, Object target, Handler handler) {
		return type.cast(Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (m.getName().equals("equals")) {
				return p == a[0];
			} else if (m.getName().equals("hashCode")) {
				return System.identityHashCode(p);
			}
			Session outer = CURRENT.get();
			CURRENT.set(this);
			try {
				Object result = handler.handle(p, m, a);
				return result != PASS ? result : wrap(m.invoke(target, a), m.getReturnType(), p);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			} finally {
				CURRENT.set(outer);
			}
		}));
	}

	private Object wrap(Object result, Class<?> type, Object owner) {
		if (result == null) {
			return null;
		} else if (type == Connection.class) {
			return connection;
		} else if (type == DatabaseMetaData.class) {
			return proxy(DatabaseMetaData.class, result, (p, m, a) -> {
				switch (m.getName()) {
				case "getURL":
					return url;
				case "getUserName":
					return user;
				// The driver name and version are fixed here, while the Oracle driver reports its
				// own name and release.
				case "getDriverName":
					return "standin.db";
				case "getDriverVersion":
					return "1.0";
				}
				return PASS;
			});
		} else if (type == Statement.class || type == PreparedStatement.class || type == CallableStatement.class) {
			return proxy(type, result, (p, m, a) -> PASS);
		} else if (type == ResultSet.class) {
			final boolean[] closeStatement = { false };
			return proxy(OracleResultSet.class, result, (p, m, a) -> {
				switch (m.getName()) {
				case "closeStatementOnClose":
					closeStatement[0] = true;
					return null;
				case "getStatement":
					return owner instanceof Statement ? owner : null;
				case "close":
					Statement stmt = ((ResultSet) result).getStatement();
					((ResultSet) result).close();
					if (closeStatement[0] && stmt != null) {
						stmt.close();
					}
					return null;
				case "getString":
					Object number = a[0] instanceof String ? ((ResultSet) result).getObject((String) a[0]) : ((ResultSet) result).getObject((Integer) a[0]);
					if (number instanceof BigDecimal) {
						return ((BigDecimal) number).stripTrailingZeros().toPlainString(); // NUMBER as text, e.g. 100 not 1E+2
					}
					return PASS;
				case "getObject":
					if (a.length == 1) {
						Object value = m.invoke(result, a);
						if (value instanceof Timestamp) {
							return new TIMESTAMP((Timestamp) value);
						} else if (value instanceof OffsetDateTime) {
							return new TIMESTAMPTZ(Timestamp.from(((OffsetDateTime) value).toInstant()));
						}
						return value;
					}
				}
				return PASS;
			});
		}
		return result;
	}
}
