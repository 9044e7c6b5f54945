/*
 * An unchecked exception that carries the HTTP status to send back, together with optional
 * reasons, a redirect location, allowed methods and a cause. Instances come only from the static
 * factories, one per status, and each factory fills in the extra data its status uses. The setters
 * return the same instance so calls can chain. getMessage builds its text from the status: joined
 * reasons for bad requests, the cause's message for internal errors.
 */
package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rt.util.Iterables;

public class WebException extends RuntimeException {
	
	public Iterable<String> allowableMethods() {
		return allowableMethods;
	}
	
	/**
	 * Set the cause of the web exception
	 */
	public WebException cause(Throwable cause) {
		initCause(cause);
		return this;
	}

	/**
	 * Internal errors without a cause, and every other status, fall back to RuntimeException's
	 * message. The private constructor never sets that message, so it is null.
	 */
	public String getMessage() {
		if (statusCode == HttpStatusCode.BAD_REQUEST) {
			return Iterables.join(reasons, " ");
		} else if (statusCode == HttpStatusCode.INTERNAL_SERVER_ERROR && getCause() != null) {
			return getCause().getMessage();
		} else {
			return super.getMessage();
		}		
	}
	
	public Iterable<Reason> reasons() {
		return reasons;
	}

	public String redirectLocation() {
		return redirectLocation;
	}

	/**
	 * @return the status code to be returned in response to this exception
	 */
	public HttpStatusCode statusCode() {
		return statusCode;
	}
	
	/**
	 * Set the allowable methods--used for METHOD_NOT_ALLOWED
	 */
	WebException allowableMethods(Iterable<String> allowableMethods) {
		this.allowableMethods = allowableMethods;
		return this;
	}

	/**
	 * Add reasons to this exception
	 */
	public WebException reasons(Iterable<Reason> reasons) {
		// Reasons accumulate, since each call appends to the same list instead of replacing it.
		Iterables.add(this.reasons, reasons);
		return this;
	}

	/**
	 * Add reasons to this exception
	 */
	public WebException reasons(Reason ... reasons) {
		reasons(Iterables.iterable(reasons));
		return this;
	}
	
	/**
	 * Private, so every instance comes from one of the factories below, which fix the status for
	 * good.
	 */
	private WebException(HttpStatusCode statusCode) {
		this.statusCode = statusCode;
	}
	
	private WebException redirect(String location) {
		this.redirectLocation = location;
		return this;
	}
	
	public static WebException badRequest(Reason ... reasons) {
		return badRequest(Iterables.iterable(reasons));
	}

	public static WebException badRequest(Iterable<Reason> reasons) {
		return new WebException(HttpStatusCode.BAD_REQUEST).reasons(reasons);
	}

	public static WebException forbidden() {
		return new WebException(HttpStatusCode.FORBIDDEN);
	}	

	/**
	 * The cause is set only when non-null. Throwable.initCause may succeed only once, so calling
	 * cause() again on a result that already has a cause throws IllegalStateException.
	 */
	public static WebException internalError(Throwable cause, Reason ... reasons) {
		WebException e = new WebException(HttpStatusCode.INTERNAL_SERVER_ERROR);
		if (cause != null) {
			e.cause(cause);
		}
		e.reasons(Iterables.iterable(reasons));
		return e;
	}

	public static WebException methodNotAllowed(Iterable<String> allowableMethods) {
		return new WebException(HttpStatusCode.METHOD_NOT_ALLOWED).allowableMethods(allowableMethods);
	}

	public static WebException notAuthorized() {
		return notAuthorized(false);
	}

	/**
	 * The SSO status is chosen only when the flag is true. For example, notAuthorized() passes
	 * false and yields plain UNAUTHORIZED.
	 */
	public static WebException notAuthorized(boolean ssoProtectedResource) {
		if (ssoProtectedResource) {
			return new WebException(HttpStatusCode.SSO_UNAUTHORIZED);		
		} else {
			return new WebException(HttpStatusCode.UNAUTHORIZED);
		}
	}

	public static WebException notFound() {
		return new WebException(HttpStatusCode.NOT_FOUND);
	}

	public static WebException notModified() {
		return new WebException(HttpStatusCode.NOT_MODIFIED);
	}

	public static WebException permanentRedirect(String path) {
		return new WebException(HttpStatusCode.MOVED_PERMANENTLY).redirect(path);
	}

	public static WebException preconditionFailed() {
		return new WebException(HttpStatusCode.PRECONDITION_FAILED);
	}

	public static WebException serviceUnavailable() {
		return new WebException(HttpStatusCode.SERVICE_UNAVAILABLE);
	}

	public static WebException temporaryRedirect(String path) {
		return new WebException(HttpStatusCode.FOUND).redirect(path);
	}

	public static WebException unsupportedMediaType() {
		return new WebException(HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
	}

	/**
	 * Final and never copied, so reasons() exposes this live list.
	 */
	private final List<Reason> reasons = new ArrayList<Reason>();
	private String redirectLocation;
	private final HttpStatusCode statusCode;
	
	/**
	 * Stays null unless the instance came from methodNotAllowed.
	 */
	private Iterable<String> allowableMethods;
	
	private static final long serialVersionUID = -62800217304156797L;

}
