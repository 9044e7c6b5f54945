// Stand-in for the PL/SQL gateway's wpg_docload package: the file a procedure sends.
package standin.db.pkg;

import java.sql.Blob;

import standin.db.Pkg;

public class WpgDocload extends Pkg {
	private Blob pending;

	@Plsql("p_blob blob")
	public void download_file(Blob p_blob) {
		pending = p_blob;
	}

	@Plsql(returns = "boolean")
	public Boolean is_file_download() {
		return pending != null;
	}

	/** Tells the gateway what to send: 'B' for a BLOB, null for no file. */
	@Plsql("doc_info out varchar2")
	public void get_download_file(Ref<String> doc_info) {
		doc_info.value = pending != null ? "B" : null;
	}

	@Plsql("p_blob out blob")
	public void get_download_blob(Ref<Blob> p_blob) {
		p_blob.value = pending;
	}
}
