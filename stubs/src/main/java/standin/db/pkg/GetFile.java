// Stand-in database: a sample procedure of the seed user SCOTT that downloads a stored file.
package standin.db.pkg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import oracle.sql.BLOB;
import standin.db.Pkg;

public class GetFile extends Pkg {
	/**
	 * Sends a file of FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$ (an upload's stored name) through
	 * wpg_docload, with its type, length and Last-Modified headers: /get_file?p_name=readme.txt.
	 */
	@Plsql("p_name varchar2")
	public void get_file(String p_name) throws SQLException {
		OwaUtil owaUtil = session.pkg(OwaUtil.class);
		Htp htp = session.pkg(Htp.class);
		try (PreparedStatement query = session.h2().prepareStatement("SELECT MIME_TYPE, LAST_UPDATED, BLOB_CONTENT FROM FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$ WHERE NAME = ?")) {
			query.setString(1, p_name);
			ResultSet rs = query.executeQuery();
			if (!rs.next()) {
				owaUtil.status_line(404, "Not Found", true);
				htp.p("File " + session.pkg(Htf.class).escape_sc(p_name) + " not found.");
				return;
			}
			BLOB content = new BLOB(rs.getBytes(3));
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			owaUtil.mime_header(rs.getString(1), false, null);
			htp.p("Content-length: " + content.length());
			htp.p("Last-Modified: " + http.format(rs.getTimestamp(2)));
			owaUtil.http_header_close();
			session.pkg(WpgDocload.class).download_file(content);
		}
	}
}
