package oracle.dbtools.rt.web;

/**
 * The internal X-APEX- headers that carry request and response state between the runtime's parts;
 * a client must not supply them, so they are removed from incoming requests.
 */
public abstract class ApexHeaders {

	private ApexHeaders() {
	}

	/**
	 * ETags uses X-APEX-STATUS-CODE to carry a 304 as a header, not a status.
	 */
	public static final String[] ALL = { "X-APEX-BASE", "X-APEX-CHARSET", "X-APEX-DOC-BASE", "X-APEX-FORWARD",
			"X-APEX-METHOD", "X-APEX-PATH", "X-APEX-PREFERRED-CONTENT-TYPE", "X-APEX-STATUS-CODE", "X-APEX-USER" };
}
