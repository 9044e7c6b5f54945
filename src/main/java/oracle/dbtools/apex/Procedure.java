/*
 * Resolves a dotted PL/SQL name (procedure, pkg.procedure or schema.pkg.procedure) to an owner,
 * package and procedure by querying the Oracle data dictionary, then loads the procedure's
 * argument metadata and caches the result for each database URL. getProcedure and reloadProcedure
 * manage a static two-level cache and build a Procedure when an entry is missing or being
 * replaced. The constructor runs resolveName, and only on success calls load. resolveName's query
 * helpers write the last matching row into shared instance fields (_owner, _objectName, _proc,
 * _tableOwner, _tableName), which later steps read, so the order of lookups matters.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.jdbc.internal.OracleResultSet;

public class Procedure {	
	/**
	 * The outer key is the JDBC URL from the connection metadata, and the inner key is the raw
	 * name exactly as passed, so "pkg.p" and "PKG.P" are cached separately. A name that fails to
	 * resolve is still cached, as a Procedure whose isValid is false. Entries are only replaced by
	 * reloadProcedure, never removed.
	 */
	private static HashMap<String, HashMap<String, Procedure>> procCache = new HashMap<String, HashMap<String, Procedure>>();
		
	/**
	 * Delegates with logging off, so no monitor info is written to the request by this call.
	 */
	public static Procedure getProcedure(ModApexContext ctx, String name) throws SQLException, IOException {
    	return getProcedure(ctx, name, false);
    }
	
	/**
	 * Class-level synchronization makes the check-then-put on the cache atomic, but the dictionary
	 * queries for a new entry also run while the lock is held.
	 */
	public static synchronized Procedure getProcedure(ModApexContext ctx, String name, boolean isLogging) throws SQLException, IOException {
		Procedure proc = null;  
		Connection conn = ctx.getConnection();
		String URL = conn.getMetaData().getURL();

		if(ctx.isMonitorInfo() && isLogging) {
			ctx.getRequest().setMonitorInfo("Procedure");
		}
		
		// Creates the per-URL map lazily the first time a database is seen.
		if(procCache.get(URL) == null){
			procCache.put(URL, new HashMap<String, Procedure>());
		}	
		
        if (procCache.get(URL).get(name) == null) {        	
        	if(ctx.isDebug() || (ctx.isMonitorInfo() && isLogging)) {
    			if(ctx.isDebug()){
    				ctx.debug("*** Add procedure to cache: " + name);
    			}
    			ctx.startTimer("AddProc");
    		}
            // Construction performs all dictionary lookups and never throws; on failure it leaves
            // an invalid Procedure in the cache.
            procCache.get(URL).put(name, new Procedure(conn, name));
            ctx.printElapsedTime("AddProc");
			if(ctx.isMonitorInfo() && isLogging) {
				ctx.getRequest().setMonitorInfo(name + " ADD " + ctx.getElapsedTime("AddProc") + " ms");
			}
        } else {
        	if(ctx.isDebug()){
				ctx.debug("*** Found procedure in cache: " + name);
			}
			if(ctx.isMonitorInfo() && isLogging) {
				ctx.getRequest().setMonitorInfo(name + " FOUND ");
			}
        }
 
        // Read back from the map so both branches return the same cached instance.
        proc = procCache.get(URL).get(name);
        
        if((ctx.isDebug() || ctx.isMonitorInfo()) && proc != null && proc.params != null) {
	        if(ctx.isDebug()){
				ctx.debug("*** Total number of arguments: " + proc.params.size());
			}
			if(ctx.isMonitorInfo() && isLogging) {
				ctx.getRequest().setMonitorInfo("Args " + proc.params.size());
			}
        }

        return proc;        
    }
	
    /**
     * Rebuilds an entry from the current dictionary state only if it is already cached; an
     * uncached name is not added and false is returned.
     */
    public static synchronized boolean reloadProcedure(ModApexContext ctx, String name) throws SQLException, IOException {   
		Connection conn = ctx.getConnection();
		String URL = conn.getMetaData().getURL();
    	
        if (procCache.get(URL) != null && procCache.get(URL).get(name) != null) { 
        	if(ctx.isDebug() || ctx.isMonitorInfo()) {
    			if(ctx.isDebug()){
    				ctx.debug("*** RELOADING procedure in cache: " + name);
    			}
    			ctx.startTimer("Reload");
    		}
            procCache.get(URL).remove(name);
            procCache.get(URL).put(name, new Procedure(conn, name));  
            ctx.printElapsedTime("Reload");
			if(ctx.isMonitorInfo()) {
				ctx.getRequest().setMonitorInfo("Procedure " + name + " RELOAD " + ctx.getElapsedTime("Reload") + " ms");
			}
			return true;
        } 
        
        return false;        
    }

	/**
	 * Keyed by Argument.getCol(); getArgument needs that exact key, while parameterNames reports
	 * the keys lowercased.
	 */
	private Map<String, Argument> params = new HashMap<String, Argument>();
    private String _rawName;
    private String _owner;
    private String _pkgName;
    private String _proc;
    /**
     * _tableOwner and _tableName hold the target of the most recent synonym match made by
     * checkSynonym.
     */
    private String _tableOwner;
    private String _tableName;
    /**
     * OBJECT_NAME from the most recent matching row in checkProcedureExist; for a packaged
     * procedure it is the package, for a standalone one the procedure itself.
     */
    private String _objectName;

    /**
     * Becomes true once resolution succeeded and the argument query ran, even if that query
     * returned no rows.
     */
    private boolean _valid = false;

    public Procedure(Connection conn, String name) {
        _rawName = name;
        
		if(resolveName(conn)) {
			load(conn);
		}
    }

    public String name() {
        return _rawName;
    }

    /**
     * Wraps the key iterator so names come back lowercased; past the end, the underlying
     * iterator's next() is still called and throws.
     */
    public Iterator<String> parameterNames() {
        final Iterator<String> names = params.keySet().iterator();
        return new Iterator<String>() {
            public boolean hasNext() {
                return names.hasNext();
            }
            public String next() {
                if (names.hasNext()) {
                	return names.next().toLowerCase();
                }
                return names.next();        
            }

            public void remove() {
                throw new UnsupportedOperationException();
            } 
        }; 
    } 

    private static final String PUBLIC_OWNER = "PUBLIC";
    /**
     * Binds only the object name and returns standalone procedures of the session user, reporting
     * SESSION_USER as OWNER so checkProcedureExist can read it like the other queries.
     */
    private static final String USER_PROCEDURE = "select sys_context('USERENV', 'SESSION_USER') owner, p.object_name object_name, p.procedure_name procedure_name from USER_PROCEDURES p where p.object_name = ? and (p.procedure_name is null)";
    /**
     * Not restricted by owner, so it may match the same package procedure in several schemas.
     */
    private static final String PACKAGE_PROCEDURE = "SELECT * FROM SYS.ALL_PROCEDURES WHERE OBJECT_NAME = ? AND PROCEDURE_NAME = ?";
    private static final String OWNER_PACKAGE_PROCEDURE = "SELECT * FROM SYS.ALL_PROCEDURES WHERE OWNER = ? AND OBJECT_NAME = ? AND PROCEDURE_NAME = ?";
    private static final String ALL_SYNONYMS = "SELECT * FROM SYS.ALL_SYNONYMS WHERE (OWNER = ?) AND (SYNONYM_NAME = ?)";
    private static final String USER_SYNONYMS = "SELECT * FROM USER_SYNONYMS WHERE SYNONYM_NAME = ?";
    private static final String STANDALONE_PROCEDURE = "SELECT * FROM SYS.ALL_PROCEDURES WHERE (OWNER = ?) AND (OBJECT_NAME = ?)  AND (PROCEDURE_NAME IS NULL)";

    /**
     * Resolves the raw name (procedure, pkg.procedure or schema.pkg.procedure)
     * into owner, package and procedure.
     * @param conn Connection object
     * @return true if the procedure was found
     */
    private boolean resolveName(Connection conn) {
        boolean found = false;
        String objectName = null;
        String procName =null;
        // The name is split on literal dots; any count other than one, two or three parts falls
        // through to return false.
        String[] parts = _rawName.split("\\.");
        if (parts.length == 3) {
            // Check for schema.pkg.Function

            // Exists?
            String owner = parts[0].toUpperCase();
            objectName = parts[1].toUpperCase();
            procName = parts[2].toUpperCase();
            
            // On a match checkProcedureExist has already filled _owner, _objectName and _proc from
            // the row.
            if(isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, owner, objectName, procName)) {
            	_pkgName = _objectName;
            	return true;
            } 
            
            return false;      
        } else if (parts.length == 2) {
            // Check for pkg.Function
            objectName = parts[0].toUpperCase();
            procName = parts[1].toUpperCase();
            
            // If package is a public synonym
			if(checkSynonym(conn, ALL_SYNONYMS, PUBLIC_OWNER, objectName)) {
				// The public synonym's target is treated as the package that holds procName.
				found = isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, _tableOwner, _tableName, procName);	

				// The target may itself be a synonym; one more hop is followed, overwriting
				// _tableOwner and _tableName with the next target.
				if(!found && checkSynonym(conn, ALL_SYNONYMS, _tableOwner, _tableName)) {
					found = isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, _tableOwner, _tableName, procName);		
				}
			} else if(checkSynonym(conn, USER_SYNONYMS, objectName, null)) {
				// Looks up the synonym's target package by name alone, across all owners visible
				// in ALL_PROCEDURES.
				found = isProcedureExist(conn, PACKAGE_PROCEDURE, _tableName, procName, null);
				
				if(!found && checkSynonym(conn, USER_SYNONYMS, _tableName, null)) {
					found = isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, Connections.getUserName(), _tableName, procName);	
			
					if(found) {
						System.out.println("==== Procedure.resolveName() USER SYNONYM contains another synonym in table_name, FOUND: synonym=" + 
								objectName + " user=" + Connections.getUserName() + " _tableName=" + _tableName);
					}
				}
			} else { // If public package
				// Requires exactly one match; if two schemas both expose objectName.procName the
				// name is treated as unresolved and the schema.procedure reading is tried instead.
				int totalProcs = checkProcedureExist(conn, PACKAGE_PROCEDURE, objectName, procName, null);
				if(totalProcs==1) {
					found = true;
				}
			}	
			
			// The field checks guard against a found flag without any row having filled the
			// fields.
			if (found && _owner != null && _objectName != null && _proc != null) {
				// Only if we got both!
				_pkgName = _objectName;
				return true;
			} else {
				// Check schema.procedure
				String owner = parts[0].toUpperCase();
		        objectName = parts[1].toUpperCase();
		        
		        found = isProcedureExist(conn, STANDALONE_PROCEDURE, owner, objectName, null);
				if (found) {
					_pkgName = "";
					// A standalone procedure's name is in OBJECT_NAME because its PROCEDURE_NAME
					// is null.
					_proc = _objectName;
				}

				return found;
		    }   
        } else if (parts.length == 1) {
            // Check for Function
            objectName = parts[0].toUpperCase();    
			    
			// If procedure is a public synonym
			if(checkSynonym(conn, ALL_SYNONYMS, PUBLIC_OWNER, objectName)) {
				// The public synonym's target is looked up as a standalone procedure in the target
				// owner's schema.
				found = isProcedureExist(conn, STANDALONE_PROCEDURE, _tableOwner, _tableName, null);		
				
				if (found) {
					_pkgName = "";
					_proc = _objectName;
				}
			} else { // Procedure of the session user
				// Exactly one row from USER_PROCEDURES must match for the session user's own
				// procedure to be accepted.
				int totalProcs = checkProcedureExist(conn, USER_PROCEDURE, objectName, null, null);
				if(totalProcs==1) {
					found = true;

					_pkgName = "";
					_proc = _objectName;
				}
			}	
		
			return found;
        }

        return false;
    }

    private void load(Connection conn) {
        ResultSet rs = null;
        try {
            // An empty _pkgName makes getProcedureColumns omit the package filter.
            rs = getProcedureColumns(conn, _pkgName, _owner, _proc);
            // Reached only if the query did not throw, so a failed argument query leaves the
            // Procedure invalid.
            if (!_valid) {
                _valid = true;
            }
            
            while (rs.next()) {
            	Argument a = new Argument(rs);
            	// A row with the same column name replaces the earlier one.
            	params.put(a.getCol(), a);
            }
        } catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closing the result set also closes its statement, because getProcedureColumns
			// registered closeStatementOnClose.
			Closeables.close(rs);
		}
    }

    public boolean isValid () {
        return _valid;
    }

    /**
     * Get the metadata for a bind variable
     * @param name
     * @return Argument reference, or null if not found.
     */
    public Argument getArgument(String name) {
        return params.get(name);
    }

	/**
	 * @return true if the query returns at least one procedure
	 */
	private boolean isProcedureExist(Connection conn, String sql, String value1, String value2, String value3) {
        int totalProcs = checkProcedureExist(conn, sql, value1, value2, value3);
        if(totalProcs>0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the number of matching rows, each of which overwrites _owner, _objectName and _proc,
	 * so with several rows the last one wins. Any exception yields 0. Later placeholders are bound
	 * only when non-null, so callers pass null for queries with fewer parameters.
	 */
	private int checkProcedureExist(Connection conn, String sql, String value1, String value2, String value3) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int totalProc = 0;
        try {
        	stmt = conn.prepareStatement(sql);
            stmt.setString(1, value1);
            
           if(value2 != null)  {
                stmt.setString(2, value2);
            }  
            
           if(value3 != null)  {
                stmt.setString(3, value3);
            }  
            
            rs = stmt.executeQuery();
            
            while (rs.next()) { // If procedure exist rs is not empty
            	_owner = rs.getString("OWNER");
	            _objectName = rs.getString("OBJECT_NAME");
	            _proc = rs.getString("PROCEDURE_NAME");
                totalProc++;
            }                    
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			Closeables.close(new Wrapper[]{rs, stmt});
		}
		        
		return totalProc;
	}
	
	

	/**
	 * @return true if the query returns a synonym; its target is kept in _tableOwner and _tableName
	 */
	private boolean checkSynonym(Connection conn, String sql, String value1, String value2) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean found = false;
        
        try {
        	stmt = conn.prepareStatement(sql);
            stmt.setString(1, value1);
            
           if(value2 != null)  {
                stmt.setString(2, value2);
            }  
            
           rs = stmt.executeQuery();
            
            // With several rows the last synonym's target wins; an exception leaves found as it
            // was, false if it fails before any row was read.
            while (rs.next()) { // If synonym exist rs is not empty
            	_tableOwner = rs.getString("TABLE_OWNER");
            	_tableName = rs.getString("TABLE_NAME");
                found = true;
            }                    
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Closeables.close(new Wrapper[]{rs, stmt});
		}
		        
		return found;
	}
	   
    
    /**
     * Rows without an argument name are excluded, which in all_arguments includes a function's
     * return value.
     */
    private static final String FROM_SYS_ALL_ARGUMENTS = "FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n AND object_name =? /*PROC*/";
    private static final String FROM_SYS_ALL_ARGUMENTS_WITH_PACKAGE = FROM_SYS_ALL_ARGUMENTS + " AND package_name =? /*PKG_NAME*/";
    /**
     * Maps dictionary type names to numeric type codes, with 1111 for any type not listed; object
     * types get owner.type_name, precision falls back to data_length when null, and nullable is
     * always 'YES'.
     */
    private static final String SELECT_DECODE = "SELECT \n DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93,  'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101,  'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103,  'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101,  1111) AS data_type,\n " + 
    		"DECODE(data_type, 'OBJECT', type_owner || '.' ||  type_name, data_type) AS type_name,\n DECODE (data_precision, NULL,  data_length, data_precision) AS precision,\n data_length AS length, " + 
            " data_scale  AS scale,\n 'YES' AS nullable, argument_name AS column_name\n " + FROM_SYS_ALL_ARGUMENTS;
    private static final String SELECT_DECODE_WITH_PACKAGE = "SELECT \n DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93,  'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101,  'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103,  'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101,  1111) AS data_type,\n " + 
    		"DECODE(data_type, 'OBJECT', type_owner || '.' ||  type_name, data_type) AS type_name,\n DECODE (data_precision, NULL,  data_length, data_precision) AS precision,\n data_length AS length, " + 
            " data_scale  AS scale,\n 'YES' AS nullable, argument_name AS column_name\n " + FROM_SYS_ALL_ARGUMENTS_WITH_PACKAGE;

    /**
     * Get metadata about which columns and types to bind from 
     * the selected procedure
     * 
     * @param conn the JDBC Connection object
     * @param pkgName string literal, possible package name
     * @param owner string literal, possible schema name
     * @param proc string literal, the name of the procedure
     * @return A ResultSet to iterate over
     * @throws SQLException
     */
    private static ResultSet getProcedureColumns(Connection conn, String pkgName, String owner, String proc) throws SQLException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        // The bind order owner, proc, then package matches the placeholder order in the two
        // queries.
        if (hasPackage( pkgName)) {
        	stmt = conn.prepareStatement(SELECT_DECODE_WITH_PACKAGE);
        } else {
        	stmt = conn.prepareStatement(SELECT_DECODE);
        }
        stmt.setString(1, owner);
        stmt.setString(2, proc);  
        if (hasPackage( pkgName)) {
        	stmt.setString(3, pkgName);
        }
        rs = stmt.executeQuery();
        ((OracleResultSet) rs).closeStatementOnClose();
        // The caller owns the result set and must close it, which also releases the statement.
        return rs;       
    }
    
    private static boolean hasPackage(String pkgName) {
    	// Null, empty or whitespace-only means no package, which covers the "" resolveName sets
    	// for standalone procedures.
    	return (pkgName==null || pkgName.trim().isEmpty())? false : true;
    }

}
