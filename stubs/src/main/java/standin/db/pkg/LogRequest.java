// Stand-in database: sample procedures of the seed user SCOTT that log requests and list the log.
package standin.db.pkg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.db.Pkg;

public class LogRequest extends Pkg {
	/**
	 * For apex.procedure.preProcess and postProcess: adds a row to SCOTT.REQUEST_LOG with the
	 * request's method and path from the CGI environment (null while the gateway has not set it).
	 */
	@Plsql
	public void log_request() throws SQLException {
		OwaUtil owaUtil = session.pkg(OwaUtil.class);
		try (PreparedStatement insert = session.h2().prepareStatement("INSERT INTO SCOTT.REQUEST_LOG (LOGGED, REQUEST_METHOD, PATH_INFO) VALUES (LOCALTIMESTAMP, ?, ?)")) {
			insert.setString(1, owaUtil.get_cgi_env("REQUEST_METHOD"));
			insert.setString(2, owaUtil.get_cgi_env("PATH_INFO"));
			insert.executeUpdate();
		}
	}

	/** A page listing SCOTT.REQUEST_LOG. */
	@Plsql
	public void show_log() throws SQLException {
		Htp htp = session.pkg(Htp.class);
		Htf htf = session.pkg(Htf.class);
		htp.p("<html><body><h1>Request log</h1><table>");
		try (PreparedStatement query = session.h2().prepareStatement("SELECT ID, LOGGED, REQUEST_METHOD, PATH_INFO FROM SCOTT.REQUEST_LOG ORDER BY ID")) {
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				StringBuilder row = new StringBuilder("<tr>");
				for (int i = 1; i <= 4; i++) {
					row.append("<td>").append(rs.getString(i) == null ? "" : htf.escape_sc(rs.getString(i))).append("</td>");
				}
				htp.p(row.append("</tr>").toString());
			}
		}
		htp.p("</table></body></html>");
	}
}
