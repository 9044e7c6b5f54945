/*
 * Runs a prepared SELECT. execute wraps this query in a ResultRowIterator, which calls resultSet
 * to run the statement and closes the query once its rows run out.
 */
package oracle.dbtools.rt.query.jdbc;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.stmt.Statement;

class JDBCQueryImpl extends BaseCall implements Closeable, JDBCQuery {
  
  
  JDBCQueryImpl(Connection conn, PreparedStatement preparedStmt, Statement stmt) {
    super(conn, preparedStmt, stmt);
  }

  @Override
  public Iterator<ResultRow> execute() throws SQLException {
    // The iterator's constructor runs the query and fetches the first row.
    return new ResultRowIterator(this);
  }
  
  ResultSet resultSet() throws SQLException {
    return preparedStatement.executeQuery();
  }
}
