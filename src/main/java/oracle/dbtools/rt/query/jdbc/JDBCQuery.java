package oracle.dbtools.rt.query.jdbc;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.rt.query.ResultRow;

/**
 * Interface for executing SQL queries with the 
 * {@link java.sql.PreparedStatement}
 */
public interface JDBCQuery extends Closeable {

  /**
   * The iterator JDBCQueryImpl returns closes this query once the rows run out. A
   * caller that stops early has to close it.
   */
  Iterator<ResultRow> execute() throws SQLException;
  
  /**
   * Bind the inbound parameters for this call to <code>parameters</code>
   * @param parameters the parameters to bind
   * @throws SQLException 
   */
  void bind(Map<String, ?> parameters) throws SQLException;
}
