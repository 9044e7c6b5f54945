// Stand-in for the application framework's apex_util package: storing an uploaded file.
package standin.db.pkg;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import standin.db.Pkg;

public class ApexUtil extends Pkg {
	/**
	 * Stores an upload in the file table, FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$, under a new name
	 * F&lt;number&gt;/&lt;file name&gt;, and returns that name.
	 */
	@Plsql(value = "p_file_name varchar2, p_mime_type varchar2, p_blob_content blob, p_item_id varchar2 default null, p_application_id varchar2 default null, "
			+ "p_page_id varchar2 default null, p_session_id varchar2 default null, p_request varchar2 default null", returns = "varchar2")
	public String set_blob(String p_file_name, String p_mime_type, Blob p_blob_content, String p_item_id, String p_application_id, String p_page_id,
			String p_session_id, String p_request) throws SQLException {
		try (PreparedStatement next = session.h2().prepareStatement("SELECT NEXT VALUE FOR FLOWS_FILES.WWV_FLOW_FILE_SEQ");
				PreparedStatement insert = session.h2().prepareStatement("INSERT INTO FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$ (NAME, MIME_TYPE, LAST_UPDATED, BLOB_CONTENT) "
						+ "VALUES (?, ?, ?, ?)")) {
			ResultSet rs = next.executeQuery();
			rs.next();
			String name = "F" + rs.getLong(1) + "/" + p_file_name;
			insert.setString(1, name);
			insert.setString(2, p_mime_type);
			insert.setTimestamp(3, new Timestamp(System.currentTimeMillis() / 1000 * 1000));
			insert.setBytes(4, p_blob_content == null ? null : p_blob_content.getBytes(1, (int) p_blob_content.length()));
			insert.executeUpdate();
			return name;
		}
	}
}
