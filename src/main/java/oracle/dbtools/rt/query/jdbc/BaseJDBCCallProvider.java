package oracle.dbtools.rt.query.jdbc;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.stmt.Statement;
import oracle.dbtools.rt.stmt.StatementBuilder;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.WebException;

/**
 * Each JDBCCall or JDBCQuery returned owns the connection from connection() and its statement, and
 * closes both in close().
 */
public abstract class BaseJDBCCallProvider implements JDBCCallProvider {

  @Override
  public JDBCCall call(Statement stmt) throws SQLException {

    Connection conn = connection();
    try {
      // Calls and queries both encode the Statement to SQL text the same way before preparing it.
      String sql = StatementBuilder.encode(stmt);

      CallableStatement cStmt = conn.prepareCall(sql);
      return new JDBCCallImpl(conn, cStmt, stmt);
    } catch (SQLException | RuntimeException e) {
      // A statement that cannot be prepared leaves no call to close the connection.
      Closeables.close(conn);
      throw e;
    }
  }
  
  @Override
  public JDBCQuery query(Statement stmt) throws SQLException {
    
    Connection conn = connection();
    try {
      String sql = StatementBuilder.encode(stmt);
      
      PreparedStatement pStmt = conn.prepareStatement(sql);
      return new JDBCQueryImpl(conn, pStmt, stmt);
    } catch (SQLException | RuntimeException e) {
      Closeables.close(conn);
      throw e;
    }
  }
   
  /**
   * Obtains the connection that will be uses for calls returned from
   * call() and query()
   * @return the connection that will be uses for calls returned from
   * call() and query()
   * @throws SQLException 
   */
  protected abstract Connection connection() throws SQLException;
  
  /**
   * Invoked when the configuration for the associated service is
   * activated. 
   * 
   * This method tests for a connection to a database, and prints the driver
   * name and version is one is successfully obtained.
   * 
   * @throws WebException Internal error, or any error other than the database
   * connection not yet being configured
   */
  protected void activated()  {
    
    Connection conn = null;
    
    try {
      conn = connection();

      OUT.print("Using JDBC driver: ");
      OUT.print(conn.getMetaData().getDriverName());
      OUT.print(" version: ");
      OUT.println(conn.getMetaData().getDriverVersion());

    } catch (WebException e) {
      // SERVICE_UNAVAILABLE from connection() means no database is configured yet. Activation then
      // only reports this and carries on instead of failing.
      if (HttpStatusCode.SERVICE_UNAVAILABLE == e.statusCode()) {
        OUT.println("Database connection not yet configured");
        return;
      } else {
        throw e;
      }
    } catch (SQLException e) {
      // Any other SQL error during the probe becomes an internal error.
      throw WebException.internalError(e);
    } finally  {
      // The probe connection is closed on every path, including the early return above.
      Closeables.close(conn);
    }
  }
  
  private static final PrintStream OUT = System.out;
}
