package oracle.dbtools.rt.query.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.rt.stmt.Statement;
import oracle.dbtools.rt.stmt.StatementParameter;

/**
 * Runs a PL/SQL call through a CallableStatement and collects its output parameters.
 */
class JDBCCallImpl extends BaseCall implements JDBCCall {
    

  JDBCCallImpl(Connection conn, CallableStatement preparedStatement, Statement stmt) {
    super(conn, preparedStatement, stmt);
  }
  
  @Override
  public Map<String, Object> execute() throws SQLException {
    try{
	    Map<String,Object> params = new LinkedHashMap<>();
	
	    preparedStatement.execute();
	    
	    // An outbound parameter that was never bound has no index, so it is left out of the
	    // result.
	    for (StatementParameter p : stmt.outbound()) {
	      Integer index = indexes.get(p.name());
	      if (index != null) {
	        Object value = call().getObject(index);
	
	        params.put(p.name(), value);
	      }
	    }
	
	    // The commit happens only after every output value has been read. A SQLException from
	    // execute or from reading skips it.
	    preparedStatement.getConnection().commit();
	    
	    return params;
    }catch(SQLException e){
    	logger.log(Level.INFO,"Error occurred during execution of: " + stmt + "with values: " + boundValues);
    	throw e;
    }
  }
  
  /**
   * In addition to binding <code>value</code> to <code>preparedStatement</code>
   * this method calls {@link java.sql.CallableStatement#registerOutParameter(int, int) }
   * for output parameters.
   * 
   * @see #sqlType(java.lang.Class, java.lang.Object) is used to compute the SQL Type required for the 
   * CallableStatement
   * 
   * @param index
   * @param param The parameter to bind <code>value</code> to
   * @param value The value to bind
   * @throws SQLException 
   */
  @Override
  protected void bind(int index, StatementParameter param, Object value) throws SQLException {

    // Inbound binding comes first, so a parameter that is both inbound and outbound is set and
    // then registered at the same index.
    super.bind(index, param, value);
            
    if (param.outbound()) {
      indexes.put(param.name(), index);
      // The output type comes from the declared type, or from the bound value when the type is
      // unknown; a null value then gives VARCHAR.
      call().registerOutParameter(index, sqlType(param.type(), value));
    }
  }
  
  
  /**
   * Returns the CallableStatement that is the preparedStatement for this PL/SQL call.
   * @return  the CallableStatement that is the preparedStatement for this PL/SQL call
   */
  private CallableStatement call() {
    return (CallableStatement)preparedStatement;
  }
  
  /**
   * Maps parameter name to bind position, and is filled only for outbound parameters.
   */
  private final Map<String,Integer> indexes = new LinkedHashMap<>();
  private static final Logger logger = Logger.getAnonymousLogger();
}
