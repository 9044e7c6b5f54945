// Stand-in for the PL/SQL web toolkit's owa_util package: CGI values and the page's header lines.
package standin.db.pkg;

import standin.db.Pkg;

public class OwaUtil extends Pkg {
	@Plsql(value = "param_name varchar2", returns = "varchar2")
	public String get_cgi_env(String param_name) {
		return param_name == null ? null : session.pkg(Owa.class).cgi.get(param_name.toUpperCase());
	}

	@Plsql("ccontent_type varchar2 default 'text/html', bclose_header boolean default true, ccharset varchar2 default null")
	public void mime_header(String ccontent_type, Boolean bclose_header, String ccharset) {
		header("Content-type: " + ccontent_type + (ccharset == null ? "" : "; charset=" + ccharset), bclose_header);
	}

	@Plsql("curl varchar2, bclose_header boolean default true")
	public void redirect_url(String curl, Boolean bclose_header) {
		header("Location: " + curl, bclose_header);
	}

	@Plsql("nstatus number, creason varchar2 default null, bclose_header boolean default true")
	public void status_line(Integer nstatus, String creason, Boolean bclose_header) {
		header("Status: " + nstatus + (creason == null ? "" : " " + creason), bclose_header);
	}

	@Plsql
	public void http_header_close() {
		session.pkg(Htp.class).closeHeader();
	}

	private void header(String line, Boolean close) {
		session.pkg(Htp.class).header(line);
		if (Boolean.TRUE.equals(close)) {
			http_header_close();
		}
	}
}
