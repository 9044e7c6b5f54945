/*
 * Keeps one Oracle JDBC connection and runs queries on it, returning each row as a map from column
 * name to string value. connect has to succeed before exec is used, and both print SQL errors
 * instead of throwing them.
 */
package oracle.dbtools.apex.utilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.jdbc.OracleDriver;

public class DBUtils {

	private Connection _conn;

	/**
	 * toString shows the NAME column, so a query whose rows are displayed, as in a combo box,
	 * needs a column named NAME.
	 */
	public class ResultMap extends HashMap {
		public String toString() {
			return get("NAME").toString();
		}
	}

	/**
	 * Closes any earlier connection first; returns null on success or the error message on
	 * failure.
	 */
	public String connect(String username, String password, String url) {
		try {
			Closeables.close(_conn);
			DriverManager.registerDriver(new OracleDriver());
			// url is expected as "host:port:sid", joined onto the thin driver prefix.
			_conn = DriverManager.getConnection("jdbc:oracle:thin:@" + url, username, password);
		} catch (SQLException e) {
			System.err.println(e.getLocalizedMessage());
			return e.getLocalizedMessage();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ResultMap> exec(String query, String... binds) {
		ArrayList<ResultMap> ret = new ArrayList<ResultMap>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = _conn.prepareStatement(query);
			// Binds are set as strings at positions 1, 2, and so on; a null array binds nothing.
			for (int i = 0; binds != null && i < binds.length; i++) {
				stmt.setString(i + 1, binds[i]);
			}
			rs = stmt.executeQuery();
			int cnt = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				ResultMap row = new ResultMap();
				for (int i = 0; i < cnt; i++) {
					row.put(rs.getMetaData().getColumnName(i + 1), rs.getString(i + 1));
				}
				ret.add(row);
			}

		} catch (SQLException e) {
			// After a SQL error the list holds the rows read before it, possibly none.
			System.err.println(e.getLocalizedMessage());
		} finally {
			Closeables.close(rs);
			Closeables.close(stmt);
		}
		return ret;
	}

}
