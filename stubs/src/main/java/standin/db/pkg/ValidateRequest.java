// Stand-in database: a sample request-validation function of the seed user SCOTT.
package standin.db.pkg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.db.Pkg;

public class ValidateRequest extends Pkg {
	/**
	 * True if SCOTT.ALLOWED_PROCEDURES lists the procedure (as requested, in any case) and, when an
	 * application is given, the application exists.
	 */
	@Plsql(value = "p_procedure varchar2, p_flow_id varchar2 default null", returns = "boolean")
	public Boolean validate_request(String p_procedure, String p_flow_id) throws SQLException {
		try (PreparedStatement query = session.h2().prepareStatement("SELECT COUNT(*) FROM SCOTT.ALLOWED_PROCEDURES WHERE NAME = UPPER(?) "
				+ "AND (CAST(? AS VARCHAR2(255)) IS NULL OR EXISTS (SELECT 1 FROM APEX.WWV_FLOWS WHERE TO_CHAR(ID) = ?))")) {
			query.setString(1, p_procedure);
			query.setString(2, p_flow_id);
			query.setString(3, p_flow_id);
			ResultSet rs = query.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		}
	}
}
