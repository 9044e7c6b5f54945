package oracle.dbtools.rt.web;

/**
 * HTTP status codes with their reason phrases. SSO_UNAUTHORIZED is a 401 for resources that a
 * single sign-on proxy protects, so no Basic challenge goes with it. Constants compare by identity.
 */
public final class HttpStatusCode {

	public static final HttpStatusCode CREATED = new HttpStatusCode(201, "Created");
	public static final HttpStatusCode NO_CONTENT = new HttpStatusCode(204, "No Content");
	public static final HttpStatusCode MOVED_PERMANENTLY = new HttpStatusCode(301, "Moved Permanently");
	public static final HttpStatusCode FOUND = new HttpStatusCode(302, "Found");
	public static final HttpStatusCode NOT_MODIFIED = new HttpStatusCode(304, "Not Modified");
	public static final HttpStatusCode TEMPORARY_REDIRECT = new HttpStatusCode(307, "Temporary Redirect");
	public static final HttpStatusCode BAD_REQUEST = new HttpStatusCode(400, "Bad Request");
	public static final HttpStatusCode UNAUTHORIZED = new HttpStatusCode(401, "Unauthorized");
	/**
	 * This is a separate instance with the same 401, so it is distinguished only by identity.
	 */
	public static final HttpStatusCode SSO_UNAUTHORIZED = new HttpStatusCode(401, "Unauthorized");
	public static final HttpStatusCode FORBIDDEN = new HttpStatusCode(403, "Forbidden");
	public static final HttpStatusCode NOT_FOUND = new HttpStatusCode(404, "Not Found");
	public static final HttpStatusCode METHOD_NOT_ALLOWED = new HttpStatusCode(405, "Method Not Allowed");
	public static final HttpStatusCode PRECONDITION_FAILED = new HttpStatusCode(412, "Precondition Failed");
	public static final HttpStatusCode UNSUPPORTED_MEDIA_TYPE = new HttpStatusCode(415, "Unsupported Media Type");
	public static final HttpStatusCode INTERNAL_SERVER_ERROR = new HttpStatusCode(500, "Internal Server Error");
	public static final HttpStatusCode SERVICE_UNAVAILABLE = new HttpStatusCode(503, "Service Unavailable");

	public int statusCode() {
		return statusCode;
	}

	public String message() {
		return message;
	}

	@Override
	public String toString() {
		// Renders as, for example, "304 Not Modified".
		return statusCode + " " + message;
	}

	/**
	 * A code not listed above, e.g. one a PL/SQL page sets through its Status header, gets an
	 * instance of its own with no reason phrase, so the container supplies its own.
	 */
	public static HttpStatusCode valueOf(int statusCode) {
		// ALL leaves out SSO_UNAUTHORIZED, so valueOf(401) always returns UNAUTHORIZED.
		for (HttpStatusCode code : ALL) {
			if (code.statusCode == statusCode) {
				return code;
			}
		}
		// Every call creates a new instance for an unlisted code, so two valueOf(418) results are
		// not identical.
		return new HttpStatusCode(statusCode, null);
	}

	private HttpStatusCode(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	private final int statusCode;
	private final String message;

	private static final HttpStatusCode[] ALL = { CREATED, NO_CONTENT, MOVED_PERMANENTLY, FOUND, NOT_MODIFIED,
			TEMPORARY_REDIRECT, BAD_REQUEST, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, METHOD_NOT_ALLOWED, PRECONDITION_FAILED,
			UNSUPPORTED_MEDIA_TYPE, INTERNAL_SERVER_ERROR, SERVICE_UNAVAILABLE };
}
