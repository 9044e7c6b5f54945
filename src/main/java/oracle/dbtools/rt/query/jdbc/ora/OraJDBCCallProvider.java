/*
 * Supplies JDBC connections to the call provider machinery by asking the shared Connections source
 * for one, and is registered as a JDBCCallProvider service.
 */
package oracle.dbtools.rt.query.jdbc.ora;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.apex.Connections;
import oracle.dbtools.rt.query.jdbc.BaseJDBCCallProvider;
import oracle.dbtools.rt.query.jdbc.JDBCCallProvider;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.web.WebException;

@Service(provides = { JDBCCallProvider.class })
public class OraJDBCCallProvider extends BaseJDBCCallProvider {
  // Runs when the service is activated; the properties are ignored, and it only calls the
  // inherited activated() hook.
  protected void activate(final ServiceProperties properties) throws Exception {
    activated();
  }

  @Override
  protected Connection connection() throws SQLException {
    try {
      Connection conn = Connections.getConnection();
      // A null connection means none can be had right now, so the request fails at once as service
      // unavailable.
      if (conn == null) {
        throw WebException.serviceUnavailable();
      }
      return conn;
    } catch (IOException ioe) {
      throw WebException.internalError(ioe);
    } 
  }
}
