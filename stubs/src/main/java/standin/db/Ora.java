// Stand-in database: the database's error texts.
package standin.db;

import java.sql.SQLException;

final class Ora {
	private Ora() {
	}

	/** An ORA-nnnnn error. */
	static SQLException error(int code, String text) {
		return new SQLException(String.format("ORA-%05d: %s", code, text), code < 20000 ? "72000" : "99999", code);
	}

	/** A PL/SQL compilation error at a line and column of the block. */
	static SQLException pls(int code, String text, int line, int column) {
		String at = "ORA-06550: line " + line + ", column " + column + ":\n";
		return new SQLException(at + String.format("PLS-%05d: %s\n", code, text) + at + "PL/SQL: Statement ignored", "65000", 6550);
	}
}
