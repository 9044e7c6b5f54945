/*
 * Maps a SQLException by vendor error code to an unchecked WebException: 1403 to not found, 29 to
 * service unavailable, and anything else to internal error.
 */
package oracle.dbtools.rt.query.jdbc;

import java.sql.SQLException;

import oracle.dbtools.rt.web.WebException;

public abstract class SQLExceptions {

  private SQLExceptions() {}
  
  public final static void wrap(SQLException e) {
    
    int errorCode = e.getErrorCode();
    
    if (errorCode == 1403) { // No Data Found
      throw WebException.notFound().cause(e);
    } else if (errorCode == 29) {
      throw WebException.serviceUnavailable().cause(e);
    } else {
      throw WebException.internalError(e);
    }
  }
}
