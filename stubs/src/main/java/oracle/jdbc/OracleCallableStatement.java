// Stand-in for the driver's callable statement extensions: named binds, LOB binds, PL/SQL index tables.
package oracle.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;

public interface OracleCallableStatement extends CallableStatement {
	void setStringAtName(String name, String value) throws SQLException;

	void setBlobAtName(String name, Blob value) throws SQLException;

	void setBLOB(int index, BLOB value) throws SQLException;

	/** Binds the first curLen elements of an array as a PL/SQL index table. */
	void setPlsqlIndexTable(int index, Object array, int maxLen, int curLen, int elemSqlType, int elemMaxLen) throws SQLException;

	void registerIndexTableOutParameter(int index, int maxLen, int elemSqlType, int elemMaxLen) throws SQLException;

	/** @return the index table OUT value as a Java array */
	Object getPlsqlIndexTable(int index) throws SQLException;
}
