// Stand-in database: sample procedures of the seed user SCOTT, to try the gateway with.
package standin.db.pkg;

import standin.db.Pkg;

public class Samples extends Pkg {
	/**
	 * A page listing its parameters, /show_params?a=1&a=2&b=x: a takes every value of a repeated
	 * name; the number of values of a goes out as the header X-Values.
	 */
	@Plsql("a owa.vc_arr default owa.empty_vc_arr, b varchar2 default null")
	public void show_params(String[] a, String b) {
		Htp htp = session.pkg(Htp.class);
		Htf htf = session.pkg(Htf.class);
		OwaUtil owaUtil = session.pkg(OwaUtil.class);
		owaUtil.mime_header("text/html", false, "utf-8");
		htp.p("X-Values: " + a.length);
		owaUtil.http_header_close();
		htp.p("<html><body><h1>Parameters</h1><ul>");
		for (String value : a) {
			htp.p("<li>a = " + htf.escape_sc(value) + "</li>");
		}
		htp.p("<li>b = " + (b == null ? "" : htf.escape_sc(b)) + "</li>");
		htp.p("</ul></body></html>");
	}

	/** Redirects to p_url through owa_util. */
	@Plsql("p_url varchar2")
	public void redirect_to(String p_url) {
		session.pkg(OwaUtil.class).redirect_url(p_url, true);
	}

	/** A page listing flexible parameters, /!flex_params?x=1&y=2: names and values as two arrays. */
	@Plsql("name_array owa.vc_arr, value_array owa.vc_arr")
	public void flex_params(String[] name_array, String[] value_array) {
		Htp htp = session.pkg(Htp.class);
		Htf htf = session.pkg(Htf.class);
		htp.p("<html><body><h1>Flexible parameters</h1><ul>");
		for (int i = 0; i < name_array.length; i++) {
			htp.p("<li>" + htf.escape_sc(name_array[i]) + " = " + htf.escape_sc(value_array[i]) + "</li>");
		}
		htp.p("</ul></body></html>");
	}
}
