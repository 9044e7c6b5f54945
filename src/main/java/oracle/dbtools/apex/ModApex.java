package oracle.dbtools.apex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.apex.utilities.Closeables;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Servlet that routes PL/SQL style requests through a per-request ModApexContext; that context is
 * stored as a request attribute under CTX and closed when the request ends.
 */
public class ModApex extends HttpServlet  {

	private static final long serialVersionUID = 206624333806202478L;
	public static final String CTX = "apex.ctx";
	private static boolean COMPRESS = false;
	
	public void init()  throws ServletException {
	}
	
	/**
	 * Builds the context only when the connection pool is ready. Returns false otherwise, or when
	 * the context cannot be built, and the caller then answers 503 rather than touching the database.
	 */
	private boolean initCtx(HttpServletRequest req, HttpServletResponse resp) {
		boolean properlyInited = false;
		try {
			if (Connections.isPoolReady()) {
				ModApexContext ctx = new ModApexContext(getServletContext(),req,resp);
				req.setAttribute(CTX, ctx);
				properlyInited = true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properlyInited;
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		if (!matchesPlSqlRequest(req)) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (initCtx(req,resp)) {
			if (Connections.isDebugger()) {
				ModApexContext ctx = ((ModApexContext)req.getAttribute(CTX));
				ctx.setDebug(true);
				ctx.debug("\n\n ==== doGet()==== \n");
			}
			try {
				// Validation runs before any pre-processor, so a denied request never reaches a
				// hook or a procedure.
				if ( validateRequest( ((ModApexContext)req.getAttribute(CTX))) ) {
					// A pre-processor returning HANDLED has written the response itself, so the
					// procedure is not executed.
					if (ProcessorRegistry.preProcess( ((ModApexContext)req.getAttribute(CTX)) ) != IProcessor.STATUS.HANDLED) {
						handleRequest(req, resp);
					}
				}
			} finally {
				// The finally block always releases the context, even when validation fails or a
				// hook throws, so the connection is returned and statistics are finished.
				close( ((ModApexContext)req.getAttribute(CTX)) );
			}
		} else {
			doConfig(req,resp);
		}
		
	}
	
	private void doConfig(HttpServletRequest req, HttpServletResponse resp) {
		
		try {
			notifyNotConfigured(req,resp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!matchesPlSqlRequest(req)) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (initCtx(req,resp)) {
			ModApexContext ctx = ((ModApexContext)req.getAttribute(CTX));
			try {
				if ( validateRequest( ctx )) {
					if (Connections.isDebugger()) {
						ctx.setDebug(true);
						ctx.debug("\n\n ==== doPost() ==== \n");
					}
					// OWA is initialised before the multipart upload is read, so uploaded files
					// are loaded into a prepared state. handleRequest initialises it a second
					// time.
					ctx.getOWA().init(req);
					if (ServletFileUpload.isMultipartContent(req)) {
						FileUpload uploader = new FileUpload(ctx);
						try {
							uploader.loadFiles();
						} catch (FileUploadException e) {
							ctx.handleError(e);		
						}
					}
					// An upload that failed has answered with its error and closed the context.
		            if (!ctx.isClosed() && ProcessorRegistry.preProcess( ctx ) != IProcessor.STATUS.HANDLED) {
		    			handleRequest(req, resp);
		            }
				}
			} finally {
				close(ctx);
			}
		} else {
			doConfig(req,resp);
		}
	}

	/**
	 * Closes a context associated with a request.
	 * 
	 * @param ctx
	 */
	private void close(ModApexContext ctx) {
		if (Connections.isPoolReady()) {
			if (!ctx.isClosed()) {
				try {
				    ctx.getOWA().resetSession();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					ctx.handleError(e);
				}				
				Closeables.close(ctx);
			} 	
		}
		ctx = null;
	}

	/**
	 * Checks for debugging, encoding and decoding and executes a request
	 * against a db endpoint.
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 */
	private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ModApexContext ctx = ((ModApexContext)req.getAttribute(CTX));
		ctx.startTimer("handleRequest");
		OWAResults results = null;
		try {
			// if debug was not set from the config file..
			if (!Connections.isDebugger()) {
				// ":YES:" turns on debug only when it appears after position 0 of the query
				// string; a query string that starts with it is ignored.
				if (req.getQueryString() != null  && req.getQueryString().indexOf(":YES:") > 0 ) {				
					ctx.setDebug(true);
				} else {
					ctx.setDebug(false);
				}
			}
			
			// COMPRESS is a constant false, so the gzip branch is never entered unless that flag
			// is changed.
			if (COMPRESS && req.getHeader("Accept-Encoding") != null && req.getHeader("Accept-Encoding").indexOf("gzip") > -1 ) {
				ctx.setZip(true);
			} 	
			ctx.getOWA().init(req);
			// Error codes map to statuses: 201 becomes 404, 306 becomes 400, and anything else
			// becomes 500.
			if ( !ctx.isClosed() &&  ctx.getOWA().execute(req) ) {	
				try {
					results = ctx.getOWA().getPage();
				} catch (SQLException e1) {
					ctx.handleError(e1);
				}
			} else {
				//TODO need to have a defined 404 page?
				if (ctx.getOWA().getErrCode() == 201) {				
					ctx.getHttpServletResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
				} else if (ctx.getOWA().getErrCode() == 306) {
					ctx.getHttpServletResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				} else {
					ctx.getHttpServletResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
			
			if ( ctx.isDebug() ) {
				ctx.debug("\nGot results length:" + (	(results == null)?"NULL" : results.getLength()) + "\n");
			}
			
			// File downloads pass through even with null results, which have no headers to process.
			// write is only reached when results exist, unless a post-processor handles the
			// response.
			if (results != null || ctx.getOWA().isFileDownload()) {	
				if (results != null)
					HeaderUtils.processHeaders(results,ctx);
				if (ProcessorRegistry.postProcess(ctx, results) != IProcessor.STATUS.HANDLED) {
					if ((!ctx.isClosed()) ) {
						ctx.write(results);
					}
				}
			}
		} finally {
			// Closing the results frees the CLOB on every path.
			Closeables.close(results);
		}
			
	}
	
	
	private boolean matchesPlSqlRequest(HttpServletRequest request) {
		String path = ModApexContext.getPath(request);
		String queryString = request.getQueryString();
		return matchesPlSqlRequest(path,queryString);
	}
	
	/**
	 * Matches "" or "/" as the default procedure. A path ending in "/" never matches. One segment
	 * must be an identifier with up to two dotted parts and an optional leading "!", e.g.
	 * "!pkg.proc". Two segments match only when there is no query string, e.g. "/100/1".
	 */
	static boolean matchesPlSqlRequest(String path, String queryString) {
		boolean matches = false;
		if (path.isEmpty() || path.equals("/")) {
			matches = true; // default procedure
		} else if (!path.endsWith("/")) {
			// Strip of leading slash
			if (path.startsWith("/")) path = path.substring(1);
			
			// Split on '/' character 
			String[] segments = path.split("/");
			if (segments.length==1) {
				String segment = segments[0];
				// test for 1, 2 or 3 elements (considering flexible parameters)
				matches =  segment.matches("^!?(\\p{Alpha}[\\p{Alnum}|_|$|#]*)(.\\p{Alpha}[\\p{Alnum}|_|$|#]*){0,2}$");
			} else if (segments.length==2  &&  (queryString == null))  {
				// If page and item is specified we need two parts and no query string
				matches = true;
			}
		}		
		return matches;
	}

	/**
	 * Validates the request and sends an error response if it is denied.
	 * 
	 * @param ctx
	 * @return true if the request is valid
	 * @throws IOException
	 */
	private boolean validateRequest(ModApexContext ctx) throws IOException {
		Security sec = new Security( ctx);
		if ( sec.isValidRequest()) {
			return true;
		}
		int errCode ;
		// Security code 201 is treated like 404, so a missing procedure and a 404 produce the same
		// response.
		if (sec.getErrorCode() == HttpServletResponse.SC_NOT_FOUND
				|| sec.getErrorCode() == 201 ) {
			errCode = HttpServletResponse.SC_NOT_FOUND;
		} else if (sec.getErrorCode() == HttpServletResponse.SC_FORBIDDEN) {
			errCode = HttpServletResponse.SC_FORBIDDEN;
		} else {
			errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
		ctx.debug("\nProcedure DENIED with Error code:" + sec.getErrorCode() );
		ctx.getHttpServletResponse().setStatus(errCode);
		ctx.handleError(errCode, "Requested url "
				+ ctx.getHttpServletRequest().getRequestURL().toString() + ((errCode == HttpServletResponse.SC_NOT_FOUND) ? " is not found." : " is not allowed.") );
		return false;
	}

	public void destroy() {
		super.destroy();
		Connections.destroyPool();
	}
	
	/**
	 * Sends a notice to the client that currently this apex has not been configured.
	 * 
	 * @param req
	 * @param resp
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private void notifyNotConfigured(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException, IOException {
			String errMsg = "Requested url "
					+ req.getRequestURL().toString() + " is currently unavailable.";
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, errMsg);
	}

}
