// Stand-in for the application framework's wwv_flow_api package: the session's workspace.
package standin.db.pkg;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.db.Pkg;

public class WwvFlowApi extends Pkg {
	/** Sets the workspace that v('FLOW_SECURITY_GROUP_ID') gives: the id if a workspace has it, else 0. */
	@Plsql("p_security_group_id number")
	public void set_security_group_id(BigDecimal p_security_group_id) throws SQLException {
		try (PreparedStatement query = session.h2().prepareStatement("SELECT COUNT(*) FROM APEX.WWV_FLOW_COMPANIES WHERE ID = ?")) {
			query.setBigDecimal(1, p_security_group_id);
			ResultSet rs = query.executeQuery();
			rs.next();
			session.pkg(Framework.class).items.put("FLOW_SECURITY_GROUP_ID", rs.getInt(1) > 0 ? p_security_group_id.toPlainString() : "0");
		}
	}
}
