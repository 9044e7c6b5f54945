// Stand-in for the driver's callable statement: a PL/SQL block prepared on a session, with its binds.
package standin.db;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.internal.OracleCallableStatement;
import oracle.sql.CLOB;

/**
 * Binds are numbered by their order in the text, a :NAME once however often it occurs; a :NAME is
 * also set and read by its name. Text that is not a block runs as the one statement of a block.
 */
final class Call {
	private final Session session;
	private Plsql.Exec block;
	private SQLException invalid;
	private final Map<String, Integer> names;
	private final Object[] values;
	private final Map<Integer, Integer> outTypes = new HashMap<Integer, Integer>();
	private boolean closed, wasNull;

	static boolean isBlock(String sql) {
		String s = sql.trim().toUpperCase();
		return s.startsWith("BEGIN") || s.startsWith("DECLARE");
	}

	Call(Session session, String sql) throws SQLException {
		this.session = session;
		Plsql parser = new Plsql(session, isBlock(sql) ? sql : "begin " + sql + "; end;");
		names = parser.names();
		values = new Object[parser.binds() + 1];
		try {
			block = parser.block();
		} catch (SQLException e) {
			invalid = e; // reported by execute, as the database reports it
		}
	}

	OracleCallableStatement statement() {
		return session.proxy(OracleCallableStatement.class, this, this::invoke);
	}

	private int slot(Object key) throws SQLException {
		Integer slot = key instanceof Integer ? (Integer) key : names.get(((String) key).replaceFirst("^:", "").toUpperCase());
		if (slot == null || slot < 1 || slot >= values.length) {
			throw new SQLException("Error 17003: no parameter " + key, "99999", 17003);
		}
		return slot;
	}

	private Object invoke(Object proxy, Method m, Object[] a) throws Exception {
		String n = m.getName();
		int args = a == null ? 0 : a.length;
		if (closed && !n.equals("close") && !n.equals("isClosed")) {
			throw new SQLException("Error 17009: the statement is closed", "99999", 17009);
		}
		switch (n + "/" + args) {
		case "execute/0":
		case "executeUpdate/0":
			if (invalid != null) {
				throw invalid;
			}
			block.run(new Plsql.Frame(session, values));
			return n.equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
		case "close/0":
			closed = true;
			return null;
		case "isClosed/0":
			return closed;
		case "clearParameters/0":
			Arrays.fill(values, null);
			return null;
		case "getConnection/0":
			return session.connection();
		case "wasNull/0":
			return wasNull;
		case "getMoreResults/0":
			return false;
		case "getUpdateCount/0":
			return -1;
		case "getResultSet/0":
		case "getWarnings/0":
		case "clearWarnings/0":
			return null;
		// unwrap returns the proxy whatever interface is asked for, whereas the JDBC Wrapper
		// contract throws an SQLException when the statement does not implement that interface.
		case "unwrap/1":
			return proxy;
		case "isWrapperFor/1":
			return ((Class<?>) a[0]).isInstance(proxy);
		case "registerOutParameter/2":
		case "registerOutParameter/3":
			outTypes.put(slot(a[0]), (Integer) a[1]);
			return null;
		case "registerIndexTableOutParameter/4":
			outTypes.put(slot(a[0]), Types.ARRAY);
			return null;
		case "setPlsqlIndexTable/6":
			Object[] array = (Object[]) a[1];
			values[slot(a[0])] = Arrays.copyOf(array, (Integer) a[3], String[].class);
			return null;
		case "setNull/2":
		case "setNull/3":
			values[slot(a[0])] = null;
			return null;
		}
		// A one-argument setter such as setQueryTimeout or setFetchSize is accepted here and has
		// no effect, whereas the driver applies it.
		if (n.startsWith("set") && args == 1) {
			return null; // statement settings such as a fetch size or timeout
		} else if (n.startsWith("set") && args >= 2) {
			values[slot(a[0])] = Plsql.value(a[1]);
			return null;
		} else if (n.startsWith("get") && args == 1) {
			return get(n, slot(a[0]));
		}
		// Calls not matched above, such as executeQuery or addBatch, throw here, while the
		// driver's statement implements them.
		throw new SQLFeatureNotSupportedException("not supported by the stand-in: " + n);
	}

	private Object get(String getter, int slot) throws SQLException {
		Object v = values[slot];
		wasNull = v == null;
		if (getter.equals("getObject")) {
			Integer type = outTypes.get(slot);
			getter = type == null ? "" : type == Types.CLOB ? "getClob" : type == Types.VARCHAR || type == Types.CHAR ? "getString"
					: type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER ? "getBigDecimal" : "";
		}
		switch (getter) {
		case "getString":
			return Plsql.string(v);
		case "getBigDecimal":
			return Plsql.number(v);
		case "getInt":
			return v == null ? 0 : Plsql.number(v).intValue();
		case "getLong":
			return v == null ? 0L : Plsql.number(v).longValue();
		case "getClob":
			return v == null || v instanceof Clob ? v : new CLOB(Plsql.string(v));
		case "getBlob":
			return (Blob) v;
		case "getTimestamp":
			return (Timestamp) v;
		case "getBoolean":
			return Boolean.TRUE.equals(v) || (v instanceof BigDecimal && ((BigDecimal) v).signum() != 0);
		}
		return v; // getObject of other types, getPlsqlIndexTable
	}
}
