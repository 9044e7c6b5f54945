/*
 * Handles HTTP requests by choosing a RequestDispatcher through the RequestDispatchers service,
 * passing the result through ETags, and copying the final entity's headers, status and body to the
 * servlet response. A WebException raised along the way becomes a redirect or a rendered HTML
 * error page built from the error.html and reason.html templates. A 404 is instead handed to a
 * wrapped ModApex servlet. init and destroy start and stop that servlet and the TrustedProxies
 * checker, which each request passes through before dispatch.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.apex.Connections;
import oracle.dbtools.apex.ModApex;
import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.apex.utilities.Text;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.ResourceTracker;
import oracle.dbtools.rt.util.Template;

/**
 * Servlet implementation class HttpEndpointBase
 */
public class HttpEndpointBase extends HttpServlet {

	
	private static final long serialVersionUID = 1L;
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public HttpEndpointBase() {
		super();
		defaultServlet = new ModApex();
		try {
			// Templates are read as class resources of the runtime class, so a subclass in another
			// package looks them up next to itself; a read failure aborts construction with an
			// internal-error WebException.
			errorTemplate = new Template(StreamCopy.string(this.getClass().getResourceAsStream("error.html")));
			reasonTemplate = new Template(StreamCopy.string(this.getClass().getResourceAsStream("reason.html")));
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	/**
	 * @see GenericServlet#init()
	 */
	public void init() throws ServletException {
		// The wrapped ModApex servlet is initialised with this servlet's own config; it only ever
		// receives requests through defaultServlet().
		defaultServlet.init(getServletConfig());
		Connections.isPoolReady();
		trustedProxies.init();
        
	}

	/**
	 * @see HttpServlet#service(HttpServletRequest, HttpServletResponse)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The UTF-8 default must be set before anything reads parameters or the body, because the
		// servlet API ignores setCharacterEncoding once parsing has happened; the getParameterMap
		// call that follows then parses with that encoding.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		// forces the request parameters to be parsed
		request.getParameterMap();
		Entity res = null;
		RequestEntity req = null;
		try {
			checkForTrailingSlashOnContextPath(request);
			// validate may return a different request object, and the replaced reference is the
			// one used from here on, including in the catch block.
			request = trustedProxies.validate(request);
			
			// Tracking is reset per request so that dumpLeaks in the finally block reports only
			// resources opened while handling this one.
			ResourceTracker.reset();
			req = request(request);
			HttpResource httpResponse = dispatchers().dispatch(req);
			res = ETags.handle(req, httpResponse);
			sendEntity(req.path(), res, response);
		} catch (WebException e) {
			// A 404 is not rendered here: the request goes to the ModApex servlet, whose status
			// and error calls pass through DefaultServletResponseWrapper.
			if (HttpStatusCode.NOT_FOUND == e.statusCode()) {
				defaultServlet(request, response);
				return;
			}
			// A redirect pointing at the current URI plus query string would loop, so it is
			// replaced by an internal error; an exception without a redirect gives a null
			// location, which passes the check.
			String location = location(request.getContextPath(), e);
			if (validateLocation(request, location)) {
				sendStatusCode(request.getContextPath(), e, response);
			} else {
				sendStatusCode(request.getContextPath(), WebException.internalError(e), response);
			}
		} finally {
			// Runs after success and after a WebException alike; req or res may still be null if
			// the failure came before they were assigned.
			Closeables.close(req, res);
			ResourceTracker.dumpLeaks();
		}
	}

	/**
	 * Example: with context path /apex and request URI /apex, this throws a redirect to /, which
	 * location() turns into /apex/.
	 */
	private void checkForTrailingSlashOnContextPath(HttpServletRequest request) {
		String absolutePath = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (contextPath.equals(absolutePath)) {
			throw WebException.permanentRedirect("/");
		}
	}

	@Override
	public void destroy() {
		// Shuts down in the reverse order of init.
		trustedProxies.destroy();
		defaultServlet.destroy();
		super.destroy();
	}

	/**
	 * Returns false only on an exact match, e.g. request /apex/home?x=1 against a redirect to
	 * /apex/home?x=1; a null location never matches.
	 */
	private boolean validateLocation(HttpServletRequest request, String location) {
		StringBuilder requestPath = new StringBuilder(request.getRequestURI());
		String queryString = request.getQueryString();
		if (queryString != null) {
			requestPath.append('?');
			requestPath.append(queryString);
		}
		return !requestPath.toString().equals(location);
	}

	private void defaultServlet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The wrapper lets only the first status or error set by ModApex reach the real response.
		defaultServlet.service(request, new DefaultServletResponseWrapper(response));
	}

	private final RequestDispatchers dispatchers() {
		return ServiceLocator.acquire(RequestDispatchers.class);
	}
	
	
	/**
	 * Prefixes the context path and inserts a slash when needed: context /apex with redirect home
	 * or /home both give /apex/home. Returns null when the exception carries no redirect.
	 */
	private String location(String contextPath, WebException e) {
		String redirect = e.redirectLocation();
		if (redirect == null) {
			return null;
		}
		StringBuilder location = new StringBuilder(contextPath);
		if (!redirect.startsWith("/")) {
			location.append("/");
		}
		location.append(redirect);
		return location.toString();
	}

	private void renderStatusCode(String contextPath, HttpServletResponse response, HttpStatusCode statusCode,
			Iterable<Reason> reasons, Throwable cause) throws IOException {
		response.setContentType("text/html");
        Text.setCharacterEncoding(response); 		
		PrintWriter w = response.getWriter();
		StringBuilder reasonsText = new StringBuilder();
		// Each reason is rendered through reason.html, and the fragments are concatenated into the
		// reasons slot of error.html.
		if (reasons != null) {			
			for (Reason reason : reasons) {
				reasonsText.append(reasonTemplate.encode("target", reason.target(), 
						"reason", reason.reason()));
			}
		}
		StringWriter stackTrace = new StringWriter();
		// Stack traces appear in the page only when the system property apex.includeStackTrace is
		// true (case-insensitive); otherwise the slot is filled with an empty string.
		boolean includeStackTrace = Boolean.valueOf(System.getProperty(PRINT_STACK_TRACE, "false"));
		if (includeStackTrace && cause != null) {
			cause.printStackTrace(new PrintWriter(stackTrace));
		}
		String html = errorTemplate.encode("contextPath", contextPath, 
				"statusCode", Integer.toString(statusCode.statusCode()), "statusMessage", statusCode.message(), 
				"reasons", reasonsText.toString(), "stackTrace", stackTrace.toString());
		w.print(html);
		w.flush();

	}

	private RequestEntity request(HttpServletRequest request) throws IOException {
		return Requests.request(request);
	}

	/**
	 * Copies every header except the internal X-APEX-* markers (matched case-insensitively), then
	 * applies X-APEX-STATUS-CODE as the status, then streams the body.
	 */
	private void sendEntity(String path, Entity res, HttpServletResponse response) throws IOException {
		EntityHeaders headers = res.headers();

		String contentType = null;
		String location = null;
        
		for (String header : headers) {
			if (!header.toUpperCase().startsWith("X-APEX-")) {
				String value = headers.header(header).value();
				if (HttpHeader.CONTENT_TYPE.text().equalsIgnoreCase(header)) {
					contentType = value;
				}
				if (HttpHeader.LOCATION.text().equalsIgnoreCase(header)) {
					location = value;
				}
				response.setHeader(header, value);
			}
            // A content/unknown type is replaced by the servlet context's MIME guess for the
            // Location value seen so far, or else for the request path. If there is no guess, the
            // header stays as sent. Example: path /files/a.png gives image/png when the container
            // maps .png.
            if (contentType != null && contentType.equals("content/unknown")){
                if (location != null){
                    contentType = getServletContext().getMimeType(location);
                }
                else{
                    contentType = getServletContext().getMimeType(path);
                }
                if (contentType != null){
                    response.setHeader(HttpHeader.CONTENT_TYPE.text(),contentType);
                }

            }
		}
		// The status is set before the output stream is written, since a committed response can no
		// longer change it.
		EntityHeader statusCode = headers.header("X-APEX-STATUS-CODE");
		if (statusCode != null) {
			response.setStatus(statusCode.intValue());
		}
		ServletOutputStream outputStream = response.getOutputStream();
		// Entities such as 204 No Content and forwards carry a null body.
		if (res.body() != null) {
			StreamCopy.drain(res.body(), outputStream);
		}
		outputStream.flush();
	}

	/**
	 * 301 sets the status and Location directly, and 302 uses sendRedirect; neither writes a body.
	 * Every other status gets its extra headers and then the HTML error page.
	 */
	private void sendStatusCode(String contextPath, WebException e, HttpServletResponse response) throws IOException {
		HttpStatusCode statusCode = e.statusCode();
		Iterable<Reason> reasons = e.reasons();
		String location = location(contextPath, e);
		Throwable cause = e.getCause();
		Iterable<String> allowableMethods = e.allowableMethods();
		if (HttpStatusCode.MOVED_PERMANENTLY.equals(statusCode)) {
			response.setStatus(HttpStatusCode.MOVED_PERMANENTLY.statusCode());
			response.setHeader(HttpHeader.LOCATION.text(), location);
		} else if (HttpStatusCode.FOUND.equals(statusCode)) {
			response.sendRedirect(location);
		} else {
			int sc = statusCode.statusCode();
			response.setStatus(sc);
			if (HttpStatusCode.METHOD_NOT_ALLOWED.equals(statusCode)) {
				// Lists the allowed methods joined by comma and space, e.g. GET, POST.
				response.setHeader(HttpHeader.ALLOW.toString(), Iterables.join(allowableMethods, ", "));
			}
			if (HttpStatusCode.INTERNAL_SERVER_ERROR.equals(statusCode)) {
				if (cause != null) {
					// Only 500s are logged, with the underlying cause.
					log(cause.getMessage(), cause);
				}
			}
			if (HttpStatusCode.UNAUTHORIZED.equals(statusCode)) {
				response.setHeader(HttpHeader.WWW_AUTHENTICATE.toString(), "BASIC realm=\"APEX\"");
			}
			// The WebException itself is passed as the throwable, so a printed trace includes its
			// cause chain.
			renderStatusCode(contextPath, response, statusCode, reasons, e);
		}
	}

	/**
	 * Codes of 400 and above go through sendError; lower codes only set the status.
	 */
	private static boolean isError(int sc) {
		return sc >= 400;
	}

	/**
	 * Forwards only the first status-setting call of the ModApex servlet and ignores later ones,
	 * so a later setStatus or sendError cannot override an earlier one.
	 */
	private class DefaultServletResponseWrapper extends HttpServletResponseWrapper {

		public DefaultServletResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		@Override
		public void sendError(int sc) throws IOException {
			statusCode(sc, null);
		}

		@Override
		public void sendError(int sc, String msg) throws IOException {
			statusCode(sc, msg);
		}

		@Override
		public void setStatus(int sc) {
			try {
				// valueOf supplies the standard message. An IOException from sendError is rethrown
				// unchecked because setStatus cannot declare it.
				statusCode(sc, HttpStatusCode.valueOf(sc).message());
			} catch (IOException e) {
				throw WebException.internalError(e);
			}
		}

		@SuppressWarnings("deprecation")
		public void setStatus(int sc, String sm) {
			try {
				statusCode(sc, sm);
			} catch (IOException e) {
				throw WebException.internalError(e);
			}
		}
		/**
		 * count counts calls; only the call made while it is zero reaches the wrapped response.
		 */
		private void statusCode(int sc, String msg) throws IOException {
			if (count == 0) {
				if (isError(sc)) {
					super.sendError(sc, msg);
				} else {
					super.setStatus(sc);
				}
			}
			count ++;
		}
		
		private int count = 0;
	}
	
	private final Template reasonTemplate;
	private final ModApex defaultServlet;
	private final Template errorTemplate;
	/**
	 * Created with the servlet; init and destroy bracket its use.
	 */
	private final TrustedProxies trustedProxies = new TrustedProxies();
	/**
	 * System property read on every error page render.
	 */
	private static final String PRINT_STACK_TRACE = "apex.includeStackTrace";
}
