// Stand-in for the PL/SQL web toolkit's htp package: the page buffer of the session.
package standin.db.pkg;

import java.util.ArrayList;
import java.util.List;

import standin.db.Pkg;

/**
 * The page is a header section, ended by an empty line, and the body. Printing before any header
 * was written first writes the default header.
 */
public class Htp extends Pkg {
	/** The page's lines, as owa.get_page hands them out. */
	final List<String> lines = new ArrayList<String>();
	/** Whether a header line was written, and whether the header section was closed. */
	boolean headerOpen, headerClosed;

	@Plsql
	public void init() {
		lines.clear();
		headerOpen = false;
		headerClosed = false;
	}

	@Plsql("cbuf varchar2 default null")
	public void p(String cbuf) {
		prn((cbuf == null ? "" : cbuf) + "\n");
	}

	@Plsql("cbuf varchar2 default null")
	public void print(String cbuf) {
		p(cbuf);
	}

	@Plsql("cbuf varchar2 default null")
	public void prn(String cbuf) {
		if (!headerOpen && !headerClosed) {
			header("Content-type: text/html; charset=utf-8");
			closeHeader();
		}
		if (cbuf != null) {
			lines.add(cbuf);
		}
	}

	/** Writes a header line (owa_util). */
	void header(String line) {
		headerOpen = true;
		lines.add(line + "\n");
	}

	/** Ends the header section (owa_util). */
	void closeHeader() {
		lines.add("\n");
		headerClosed = true;
	}
}
