// Stand-in database: a sample page of the seed user SCOTT listing a session's collections.
package standin.db.pkg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.db.Pkg;

public class ShowCollections extends Pkg {
	/**
	 * The page that an upload form posts to: lists the members of the collections of session
	 * p_instance, a row each with the collection, the sequence number and c001 onward.
	 */
	@Plsql("p_flow_id varchar2 default null, p_flow_step_id varchar2 default null, p_instance varchar2 default null, p_request varchar2 default null, "
			+ "p_arg_names owa.vc_arr default owa.empty_vc_arr")
	public void show_collections(String p_flow_id, String p_flow_step_id, String p_instance, String p_request, String[] p_arg_names) throws SQLException {
		Htp htp = session.pkg(Htp.class);
		Htf htf = session.pkg(Htf.class);
		htp.p("<html><body><h1>Collections</h1><table>");
		try (PreparedStatement query = session.h2().prepareStatement("SELECT * FROM APEX.WWV_FLOW_COLLECTION_MEMBERS WHERE SESSION_ID = ? "
				+ "ORDER BY COLLECTION_NAME, SEQ_ID")) {
			query.setString(1, p_instance);
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				StringBuilder row = new StringBuilder("<tr>");
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append("<td>").append(rs.getString(i) == null ? "" : htf.escape_sc(rs.getString(i))).append("</td>");
				}
				htp.p(row.append("</tr>").toString());
			}
		}
		htp.p("</table></body></html>");
	}
}
