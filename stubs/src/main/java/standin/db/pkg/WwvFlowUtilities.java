// Stand-in for the application framework's wwv_flow_utilities package: an application's export script.
package standin.db.pkg;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oracle.sql.CLOB;
import standin.db.Pkg;

public class WwvFlowUtilities extends Pkg {
	/**
	 * Writes the application's rows as a script: settings, a header with the export date, then a
	 * "--application/..." section each for the environment, the application, each page, the users'
	 * saved reports when p_export_saved_reports is 'Y', and the end.
	 */
	@Plsql(value = "p_application_id number, p_export_saved_reports varchar2 default 'N'", returns = "clob")
	public Clob export_application_to_clob(BigDecimal p_application_id, String p_export_saved_reports) throws SQLException {
		StringBuilder b = new StringBuilder("set define off\nset verify off\n");
		try (PreparedStatement app = session.h2().prepareStatement("SELECT f.NAME, c.SHORT_NAME, c.ID FROM APEX.WWV_FLOWS f "
				+ "JOIN APEX.WWV_FLOW_COMPANIES c ON c.ID = f.SECURITY_GROUP_ID WHERE f.ID = ?")) {
			app.setBigDecimal(1, p_application_id);
			ResultSet rs = app.executeQuery();
			if (!rs.next()) {
				throw new SQLException("ORA-20001: Application " + p_application_id + " not found", "72000", 20001);
			}
			b.append("--   Application:     ").append(p_application_id).append(" ").append(rs.getString(1)).append('\n');
			b.append("--   Workspace:       ").append(rs.getString(2)).append(" (").append(rs.getLong(3)).append(")\n");
			b.append("--   Date and Time:   ").append(new SimpleDateFormat("HH:mm EEEE MMMM d, yyyy", Locale.ENGLISH).format(new Date())).append('\n');
			b.append("--   Exported By:     ").append(session.user()).append('\n');
			b.append("--application/set_environment\nbegin\n  wwv_flow_api.set_security_group_id(p_security_group_id => ").append(rs.getLong(3))
					.append(");\nend;\n/\n");
		}
		// Rows go out as plain inserts into the framework's tables, where the framework's own
		// export writes calls to its API procedures.
		inserts(b, "create_application", "WWV_FLOWS", "ID", p_application_id);
		inserts(b, "pages/page_%05d", "WWV_FLOW_STEPS", "FLOW_ID", p_application_id);
		if ("Y".equals(p_export_saved_reports)) {
			inserts(b, "user_saved_reports", "WWV_FLOW_SAVED_REPORTS", "FLOW_ID", p_application_id);
		}
		return new CLOB(b.append("--application/end_environment\ncommit;\nset verify on\n").toString());
	}

	/** Appends an insert for each row of the table: under one section, or one each if it has %d (the row's ID). */
	private void inserts(StringBuilder b, String section, String table, String key, BigDecimal id) throws SQLException {
		if (!section.contains("%")) {
			b.append("--application/").append(section).append('\n');
		}
		try (PreparedStatement query = session.h2().prepareStatement("SELECT * FROM APEX." + table + " WHERE " + key + " = ? ORDER BY ID")) {
			query.setBigDecimal(1, id);
			ResultSet rs = query.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				if (section.contains("%")) {
					b.append("--application/").append(String.format(section, rs.getLong("ID"))).append('\n');
				}
				StringBuilder columns = new StringBuilder(), values = new StringBuilder();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					columns.append(i > 1 ? ", " : "").append(md.getColumnName(i).toLowerCase());
					values.append(i > 1 ? ", " : "").append(v == null ? "null"
							: v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : "'" + rs.getString(i).replace("'", "''") + "'");
				}
				b.append("insert into apex.").append(table.toLowerCase()).append(" (").append(columns).append(")\nvalues (").append(values).append(");\n");
			}
		}
	}
}
