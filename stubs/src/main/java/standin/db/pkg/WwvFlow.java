// Stand-in for the application framework's wwv_flow package: showing a page, and its items.
package standin.db.pkg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.db.Pkg;

public class WwvFlow extends Pkg {
	/** Shows a page of an application in a session, as f?p=app:page:session:request does. */
	@Plsql("p_flow_id varchar2 default null, p_flow_step_id varchar2 default null, p_instance varchar2 default null, p_request varchar2 default null")
	public void show(String p_flow_id, String p_flow_step_id, String p_instance, String p_request) throws SQLException {
		session.pkg(Framework.class).f(nvl(p_flow_id) + ":" + nvl(p_flow_step_id) + ":" + nvl(p_instance) + ":" + nvl(p_request));
	}

	/** @return the name of an item of the application shown (APEX.WWV_FLOW_STEP_ITEMS), or null */
	@Plsql(value = "p_item_id varchar2", returns = "varchar2")
	public String find_item_name(String p_item_id) throws SQLException {
		try (PreparedStatement query = session.h2().prepareStatement("SELECT NAME FROM APEX.WWV_FLOW_STEP_ITEMS WHERE TO_CHAR(ID) = ? AND TO_CHAR(FLOW_ID) = ?")) {
			query.setString(1, p_item_id);
			query.setString(2, session.pkg(Framework.class).v("FLOW_ID"));
			ResultSet rs = query.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
