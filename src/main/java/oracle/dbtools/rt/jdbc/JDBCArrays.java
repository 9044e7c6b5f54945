package oracle.dbtools.rt.jdbc;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;

import oracle.jdbc.internal.OracleCallableStatement;

/**
 * Utilities for JDBC arrays.
 */
public abstract class JDBCArrays {
	
	private JDBCArrays() {}
	
    /**
     * Utility method to simplify passing an array of strings to PL/SQL
     * 
     * @param stmt
     *            statement
     * @param index
     *            the index into the statement
     * @param longestString
     *            the length of the longest string
     * @param strings
     *            the collection of strings
     * @throws SQLException
     */
    public static void setStringArray(Statement stmt, int index, int longestString, Collection<String> strings)
            throws SQLException {
        // Copies the collection into an array sized to its current element count, so the overload
        // below receives exactly size() elements.
        setStringArray(stmt, index, longestString, strings.toArray(new String[strings.size()]));
    }
	
	  /**
	   * Utility method to simplify passing an array of strings to PL/SQL
	   * 
	   * @param stmt
	   *            statement
	   * @param index
	   *            the index into the statement
	   * @param longestString
	   *            the length of the longest string
	   * @param strings
	   *            the array of strings
	   * @throws SQLException
	   */
	public static void setStringArray(Statement stmt, int index, int longestString, String ... strings) throws SQLException {
		// The cast fails with ClassCastException unless the statement is an Oracle callable
		// statement.
		OracleCallableStatement ocs = (OracleCallableStatement) stmt;
   		// Max length and current length are both the array length, so every element is bound;
   		// longestString caps each VARCHAR element's size.
   		ocs.setPlsqlIndexTable(index, strings, strings.length, strings.length, Types.VARCHAR, longestString);
	}
	
}
