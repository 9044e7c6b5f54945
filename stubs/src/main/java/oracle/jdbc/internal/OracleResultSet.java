// Stand-in for the driver's internal result set type.
package oracle.jdbc.internal;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleResultSet extends ResultSet {
	/** Closing the result set then also closes its statement. */
	void closeStatementOnClose() throws SQLException;
}
