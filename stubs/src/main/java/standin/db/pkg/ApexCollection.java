// Stand-in for the application framework's apex_collection package: collections of the session's rows.
package standin.db.pkg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.db.Pkg;

/**
 * Collections belong to the framework's session (v('APP_SESSION'), set by wwv_flow.show) and are
 * kept in APEX.WWV_FLOW_COLLECTIONS and its members in APEX.WWV_FLOW_COLLECTION_MEMBERS; names are
 * upper case. A member has the character columns c001 to c010.
 */
public class ApexCollection extends Pkg {
	@Plsql("p_collection_name varchar2")
	public void create_or_truncate_collection(String p_collection_name) throws SQLException {
		String name = name(p_collection_name);
		String id = session.pkg(Framework.class).v("APP_SESSION");
		try (PreparedStatement members = session.h2().prepareStatement("DELETE FROM APEX.WWV_FLOW_COLLECTION_MEMBERS WHERE SESSION_ID = ? AND COLLECTION_NAME = ?");
				PreparedStatement collection = session.h2().prepareStatement("MERGE INTO APEX.WWV_FLOW_COLLECTIONS (SESSION_ID, COLLECTION_NAME) KEY (SESSION_ID, COLLECTION_NAME) VALUES (?, ?)")) {
			for (PreparedStatement stmt : new PreparedStatement[] { members, collection }) {
				stmt.setString(1, id);
				stmt.setString(2, name);
				stmt.executeUpdate();
			}
		}
	}

	/** Adds a member as the collection's next sequence number. */
	@Plsql("p_collection_name varchar2, p_c001 varchar2 default null, p_c002 varchar2 default null, p_c003 varchar2 default null, p_c004 varchar2 default null, "
			+ "p_c005 varchar2 default null, p_c006 varchar2 default null, p_c007 varchar2 default null, p_c008 varchar2 default null, "
			+ "p_c009 varchar2 default null, p_c010 varchar2 default null")
	public void add_member(String p_collection_name, String p_c001, String p_c002, String p_c003, String p_c004, String p_c005, String p_c006, String p_c007,
			String p_c008, String p_c009, String p_c010) throws SQLException {
		String name = name(p_collection_name);
		String id = session.pkg(Framework.class).v("APP_SESSION");
		try (PreparedStatement next = session.h2().prepareStatement("SELECT COUNT(*), (SELECT COALESCE(MAX(SEQ_ID), 0) + 1 FROM APEX.WWV_FLOW_COLLECTION_MEMBERS "
				+ "WHERE SESSION_ID = ? AND COLLECTION_NAME = ?) FROM APEX.WWV_FLOW_COLLECTIONS WHERE SESSION_ID = ? AND COLLECTION_NAME = ?");
				PreparedStatement insert = session.h2().prepareStatement("INSERT INTO APEX.WWV_FLOW_COLLECTION_MEMBERS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (int i = 1; i <= 4; i += 2) {
				next.setString(i, id);
				next.setString(i + 1, name);
			}
			ResultSet rs = next.executeQuery();
			rs.next();
			if (rs.getInt(1) == 0) {
				throw new SQLException("ORA-20101: no collection " + name, "72000", 20101);
			}
			// Only the text columns c001 to c010 are stored, while the framework's add_member also
			// takes p_c011 to p_c050 and number, date, CLOB, BLOB and XMLType values.
			Object[] row = { id, name, rs.getLong(2), p_c001, p_c002, p_c003, p_c004, p_c005, p_c006, p_c007, p_c008, p_c009, p_c010 };
			for (int i = 0; i < row.length; i++) {
				insert.setObject(i + 1, row[i]);
			}
			insert.executeUpdate();
		}
	}

	private static String name(String collection) throws SQLException {
		if (collection == null) {
			throw new SQLException("ORA-20104: a collection needs a name", "72000", 20104);
		}
		return collection.toUpperCase();
	}
}
