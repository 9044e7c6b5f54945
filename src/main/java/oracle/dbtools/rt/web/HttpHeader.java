package oracle.dbtools.rt.web;

/**
 * Names of the HTTP headers the runtime reads or writes; each constant is its header name.
 */
public enum HttpHeader implements CharSequence {

	ALLOW("Allow"),
	CONTENT_LENGTH("Content-Length"),
	CONTENT_TYPE("Content-Type"),
	ETAG("ETag"),
	LOCATION("Location"),
	WWW_AUTHENTICATE("WWW-Authenticate");

	/**
	 * The header's name as sent, e.g. "ETag", not the enum constant's name.
	 */
	public String text() {
		return text;
	}

	@Override
	public char charAt(int index) {
		return text.charAt(index);
	}

	@Override
	public int length() {
		return text.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return text.subSequence(start, end);
	}

	@Override
	public String toString() {
		// Returns the header name, so string use yields "ETag" rather than "ETAG".
		return text;
	}

	private HttpHeader(String text) {
		this.text = text;
	}

	private final String text;
}
