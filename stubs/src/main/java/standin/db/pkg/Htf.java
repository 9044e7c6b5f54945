// Stand-in for the PL/SQL web toolkit's htf package: functions that return HTML text.
package standin.db.pkg;

import standin.db.Pkg;

public class Htf extends Pkg {
	/** @return the text with the HTML special characters escaped */
	@Plsql(value = "ctext varchar2", returns = "varchar2")
	public String escape_sc(String ctext) {
		return ctext == null ? null
				: ctext.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
