package oracle.dbtools.rt.query.jdbc;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Map;

/**
 * Interface for executing PL/SQL calls with the 
 * {@link java.sql.CallableStatement}
 */
public interface JDBCCall extends Closeable {

  /**
   * Runs the call and returns outbound values keyed by parameter name, in registration order. Only
   * parameters registered by an earlier bind appear.
   */
  Map<String,Object> execute() throws SQLException;
  
  /**
   * Bind the inbound parameters for this call to <code>parameters</code>
   * @param parameters the parameters to bind
   * @throws SQLException 
   */
  void bind(Map<String, ?> parameters) throws SQLException;
}
