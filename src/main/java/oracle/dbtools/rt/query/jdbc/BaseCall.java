package oracle.dbtools.rt.query.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.stmt.Statement;
import oracle.dbtools.rt.stmt.StatementBinder;
import oracle.dbtools.rt.stmt.StatementParameter;
import oracle.dbtools.rt.stmt.UnknownParameterType;
import oracle.dbtools.rt.util.ResourceTracker;
import oracle.dbtools.rt.web.WebException;
import oracle.sql.BLOB;

/**
 * Base class for JDBCCall/Query implementations that manages parameter binding.
 * Subclasses configure the the subclass specific behavior for binding output parameters
 * (CallableStatement.registerOutParameter for JDBCCall, and noop for JDBCQuery) as 
 * well as determining type mappings.
 */
abstract class BaseCall extends StatementBinder {

  /**
   * Takes ownership of both conn and preparedStatement. close() closes both and releases the
   * tracking of conn that starts here.
   */
  public BaseCall(Connection conn, PreparedStatement preparedStatement, Statement stmt) {
    super(stmt);
    
    ResourceTracker.track(conn);
    
    this.conn = conn;
    this.preparedStatement = preparedStatement;
  }

  /**
   * Closes this PL/SQL call, freeing the temporary BLOBs made for its stream binds and closing 
   * <ul>
   *   <li>The underlying {@link java.sql.PreparedStatement}</li>
   *   <li>The underlying {@link java.sql.Connection}</li>
   * </ul>
   * 
   * @throws IOException 
   */
  public void close() throws IOException {
    try {
      for (Blob blob : temporaryBlobs) {
        blob.free();
      }
      preparedStatement.close();
      conn.close();

      ResourceTracker.release(conn);
      
    } catch (SQLException e) {
      SQLExceptions.wrap(e);
    }
  }
  
  @Override
  protected void bind(int index, StatementParameter param, Object value) throws SQLException {
    try{
	    // Outbound-only parameters bind nothing here and are not added to boundValues; subclasses
	    // register them separately.
	    if (param.inbound()) {
	      // The null test below runs on the cast value, not on the raw value passed in.
	      value = param.cast(value);
	      if (value == null) {
	        setNull(index, param);
	      } else if (value instanceof InputStream) {
	        // Streams are copied into a temporary BLOB instead of being passed to setObject.
	        setStream(index, (InputStream) value);
	      } else {
	        preparedStatement.setObject(index, value);
	      }
	      // Holds the cast values in bind order, so the error log in execution can show what was
	      // bound.
	      boundValues  .add(value );
	    }
    }catch(SQLException e){
    	logger.log(Level.INFO, "Error occurred while binding parameter at index: " + index + " for statment: " + stmt+ "with value: "+ value);
    	throw e;
    }
  }

  /**
   * Returns the JDBC type that corresponds to <code>type</code>.
   * @param type
   * @param value 
   * @return the JDBC type that corresponds to <code>type</code>
   */
  protected int sqlType(Class<?> type, Object value) {
    
    // With no declared type, the value's runtime class decides, and a null value is treated as
    // VARCHAR.
    if (type == UnknownParameterType.class) {
      if (value == null) {
        type = String.class;
      } else {
        type = value.getClass();
      }
    }
    
      
    
    if (type == String.class) {
      return Types.VARCHAR;
    } else if (Number.class.isAssignableFrom(type)) {
      return Types.NUMERIC;
    } else if (type == InputStream.class) {
      return Types.BLOB;
    } else if (type == Reader.class) {
      return Types.CLOB;
    } else if (Timestamp.class.isAssignableFrom(type)) {
      return Types.TIMESTAMP;
    }
    
    // InputStream and Reader match only as exact classes, so a subclass such as
    // ByteArrayInputStream arriving with an unknown type ends up here and is rejected.
    throw new IllegalArgumentException(type.getName() + " is not supported");
  }

  private void setNull(int index, StatementParameter param) throws SQLException {
    // A null bind still needs a SQL type; with an unknown parameter type this gives VARCHAR.
    preparedStatement.setNull(index, sqlType(param.type(), null));
  }

  private void setStream(int index, InputStream in) throws SQLException {
    
    OutputStream out = null;
    
    // The temporary BLOB is created on the statement's own connection and would last for the
    // database session, so close() frees it.
    try {
      // The implementation is specific to the Oracle JDBC driver
      
      Blob blob = BLOB.createTemporary(preparedStatement.getConnection(), false, BLOB.DURATION_SESSION);
      temporaryBlobs.add(blob);
      // BLOB positions are 1-based, so writing starts at the first byte.
      out = blob.setBinaryStream(1);
      
      StreamCopy.drain(in, out);
      
      preparedStatement.setBlob(index, blob);
      
    } catch (IOException e) {
      throw WebException.internalError(e);
    } finally {
      // Runs whether or not the copy succeeded. out is still null if creating the BLOB failed.
      Closeables.close(out);
    }
  }
  
  
  /**
   * Values that have been bound to the statement. 
   */
  protected final List<Object> boundValues = new ArrayList<>();
  
  private final List<Blob> temporaryBlobs = new ArrayList<>();
  
  /**
   * The connection for this call
   */
  protected final Connection conn;
  
  /**
   * The PreparedStatement used for this call
   */
  protected final PreparedStatement preparedStatement;
  
  private static final Logger logger = Logger.getAnonymousLogger();
}
