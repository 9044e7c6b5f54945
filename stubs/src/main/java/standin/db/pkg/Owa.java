// Stand-in for the PL/SQL web toolkit's owa package: the CGI environment and the page hand-over.
package standin.db.pkg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.db.Pkg;

public class Owa extends Pkg {
	/** The request's CGI environment by upper-case name. */
	final Map<String, String> cgi = new LinkedHashMap<String, String>();

	@Plsql("num_params number, param_name owa.vc_arr, param_val owa.vc_arr")
	public void init_cgi_env(Integer num_params, String[] param_name, String[] param_val) {
		cgi.clear();
		for (int i = 0; i < num_params; i++) {
			cgi.put(param_name[i].toUpperCase(), param_val[i]);
		}
	}

	/** Hands out up to irows lines of the page, taking them from the buffer; irows tells how many. */
	@Plsql("thepage out htp.htbuf_arr, irows in out integer")
	public void get_page(Ref<String[]> thepage, Ref<Integer> irows) {
		List<String> lines = session.pkg(Htp.class).lines;
		List<String> part = lines.subList(0, Math.min(irows.value == null ? 0 : irows.value, lines.size()));
		thepage.value = part.toArray(new String[0]);
		irows.value = part.size();
		part.clear();
	}

	/** An empty PL/SQL table, the default of table parameters. */
	@Plsql(returns = "owa.vc_arr")
	public String[] empty_vc_arr() {
		return new String[0];
	}
}
