// Stand-in for the application framework's entry points (schema APEX, public synonyms): f, apex, v.
package standin.db.pkg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import standin.db.Pkg;

/**
 * Standalone procedures and functions of the framework's schema. The instance holds the
 * framework's session state: the items that v() reads, such as FLOW_SECURITY_GROUP_ID (set them
 * through {@code session.pkg(Framework.class).items}).
 */
public class Framework extends Pkg {
	public final Map<String, String> items = new HashMap<String, String>();

	@Plsql(value = "p_item varchar2", returns = "varchar2")
	public String v(String p_item) {
		return p_item == null ? null : items.get(p_item.toUpperCase());
	}

	/**
	 * Renders a page of an application: p is application:page:session:request, the application by
	 * id or alias, the page 1 if not given.
	 */
	@Plsql("p varchar2 default null")
	public void f(String p) throws SQLException {
		String[] parts = (p == null ? "" : p).split(":", -1);
		String app = parts[0], page = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : "1";
		Htp htp = session.pkg(Htp.class);
		Htf htf = session.pkg(Htf.class);
		try (PreparedStatement query = session.h2().prepareStatement("SELECT f.ID, f.NAME, s.ID, s.TITLE, s.BODY FROM APEX.WWV_FLOWS f "
				+ "JOIN APEX.WWV_FLOW_STEPS s ON s.FLOW_ID = f.ID WHERE (TO_CHAR(f.ID) = ? OR UPPER(f.ALIAS) = UPPER(?)) AND TO_CHAR(s.ID) = ?")) {
			query.setString(1, app);
			query.setString(2, app);
			query.setString(3, page);
			ResultSet rs = query.executeQuery();
			if (!rs.next()) {
				session.pkg(OwaUtil.class).status_line(404, "Not Found", true);
				htp.p("Application " + htf.escape_sc(app) + " page " + htf.escape_sc(page) + " not found.");
				return;
			}
			items.put("APP_ID", rs.getString(1));
			items.put("FLOW_ID", rs.getString(1));
			items.put("APP_PAGE_ID", rs.getString(3));
			items.put("FLOW_STEP_ID", rs.getString(3));
			items.put("APP_SESSION", parts.length > 2 ? parts[2] : null);
			items.put("REQUEST", parts.length > 3 ? parts[3] : null);
			htp.p("<html><head><title>" + htf.escape_sc(rs.getString(4)) + "</title></head><body>");
			htp.p("<h1>" + htf.escape_sc(rs.getString(2)) + "</h1>");
			htp.p(rs.getString(5));
			htp.p("</body></html>");
		}
	}

	/** The default page: redirects to the first page of the first application. */
	@Plsql
	public void apex() throws SQLException {
		try (PreparedStatement query = session.h2().prepareStatement("SELECT MIN(ID) FROM APEX.WWV_FLOWS")) {
			ResultSet rs = query.executeQuery();
			rs.next();
			session.pkg(OwaUtil.class).redirect_url("f?p=" + rs.getString(1) + ":1", true);
		}
	}
}
