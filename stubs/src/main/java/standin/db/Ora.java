// Stand-in database: its errors, with the database's codes and texts in the stand-in's own words.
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
		String at = "ORA-06550: the block has an error at line " + line + ", column " + column + "\n";
		return new SQLException(at + String.format("PLS-%05d: %s", code, text), "65000", 6550);
	}
}
