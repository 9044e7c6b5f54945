package oracle.dbtools.apex;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One argument of a procedure, read from a row of Procedure's all_arguments query.
 */
public class Argument {
	private final String _col;
	private final String _typeName;

	public Argument(ResultSet rs) throws SQLException {
		_col = rs.getString("COLUMN_NAME");
		_typeName = rs.getString("TYPE_NAME");
	}

	/**
	 * @return the argument name as the data dictionary holds it (upper case)
	 */
	public String getCol() {
		return _col;
	}

	/**
	 * @return true for a PL/SQL table argument, such as owa.vc_arr, which takes all values of a
	 *         repeated request parameter
	 */
	public boolean isArray() {
		// The constant comes first, so a null TYPE_NAME gives false instead of throwing.
		return "PL/SQL TABLE".equals(_typeName);
	}
}
