package oracle.dbtools.rt.query.jdbc;

import java.sql.SQLException;

import oracle.dbtools.rt.stmt.Statement;

/**
 * Factory for creating JDBCQuery and JDBCCall instances
 */
public interface JDBCCallProvider {
  
  /**
   * Creates a new JDBCCall instance for the specified {@link Statement}
   * @param stmt the statement to call
   * @return the created JDBCCall instance
   * @throws SQLException
   */
  JDBCCall call(Statement stmt) throws SQLException;
  
  /**
   * Creates a new JDBCQuery instance for the specified {@link Statement}
   * @param stmt the statement to query with
   * @return the created JDBCQuery instance
   * @throws SQLException
   */
  JDBCQuery query(Statement stmt) throws SQLException;
}
