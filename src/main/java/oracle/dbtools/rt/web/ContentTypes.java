package oracle.dbtools.rt.web;

/**
 * Media types the runtime produces or converts between.
 */
public abstract class ContentTypes {

	private ContentTypes() {
	}

	/**
	 * Each literal must parse. A bad one makes contentType throw while this class is being
	 * initialised.
	 */
	public static final ContentType HTML = ContentType.contentType("text/html");

	public static final ContentType XHTML = ContentType.contentType("application/xhtml+xml");

	/**
	 * XHTML markup written by the runtime, which ApexHtmlTranscoder turns into HTML.
	 */
	public static final ContentType APEX_HTML = ContentType.contentType("application/vnd.oracle.apex.html+xml");

	public static final ContentType JSON = ContentType.contentType("application/json");

	public static final ContentType CSV = ContentType.contentType("text/csv");

	/**
	 * Use these arrays with ContentType.matches to test against a group.
	 */
	public static final ContentType[] JSON_TYPES = { JSON };

	/**
	 * The XML documents that can be viewed as JSON: plain XML, Atom and resource templates.
	 */
	public static final ContentType[] XML_TYPES = { ContentType.contentType("application/xml"),
			ContentType.contentType("text/xml"), ContentType.contentType("application/atom+xml"),
			ContentType.contentType("application/vnd.oracle.apex+xml") };
}
