/*
 * Applies the header list carried by an OWAResults to the servlet response. A few names are mapped
 * to dedicated response calls, and the rest are added as plain headers. processHeaders hands the
 * list to processResponseHeaders, which loops through processHeader and then calls
 * OWAResults.headerDebug.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.utilities.Text;

/**
 * Utility methods related to HTTP headers as returned by APEX/ORDS.
 * These include content-type and other response headers.
 */
public class HeaderUtils {
	
	public void closeHeaders() {
	}
    
	public static void processHeaders(OWAResults results,ModApexContext ctx) throws UnsupportedEncodingException, IOException {

		processResponseHeaders(results.getHeaders(), ctx);
	}

	public static void processResponseHeaders(ArrayList<Header> headers,
			ModApexContext ctx) throws UnsupportedEncodingException, IOException {
		// With a null list nothing is changed, and headerDebug is skipped.
		if (headers == null) {
			return;
		}
		if (ctx.isDebug()) {
			ctx.debug("\n==== Headers from Results ====\n");
		}
		for (Header header: headers) {
			processHeader(ctx, header);
		}
		OWAResults.headerDebug(ctx.getHttpServletRequest(),ctx);
	}

	private static void processHeader(ModApexContext ctx, Header header)
			throws IOException, UnsupportedEncodingException {
		// Names are compared case-sensitively, so "Content-Type" or "location" fall through to the
		// generic addHeader branch.
		if (header.getName().equals("Location")) { // THIS IS A REDIRECT....................
			String redirectVal = header.getValue();
 			String URI = ctx.getHttpServletRequest().getRequestURI();
			// Workaround for WebLogic problems with redirects in URLs
			if (ctx.getServerID()==AdminConstants.SERVER_WEBLOGIC && ctx.getHttpServletRequest().getPathInfo()==null && URI != null && URI.lastIndexOf("/")==0 && URI.length()>1) {
				redirectVal = URI.substring(1) + "/" + redirectVal;
				if (ctx.isDebug()) {
					ctx.debug("\n WLS redirect changed. \n");
				}
			}
			ctx.getHttpServletResponse().sendRedirect(redirectVal);
			ctx.write("\n");
			if (ctx.isDebug()) {
				ctx.debug("\n Redirect:" + redirectVal);	
			}
		} else if (header.getName().equals("Content-type")) { // Change Content-type if needed
			ctx.getHttpServletResponse().setContentType(header.getValue());
			Text.setCharacterEncoding(ctx.getHttpServletResponse());
			if (ctx.isDebug()) {
				ctx.debug("\n Setting Content-type (" + header.getName() + "): " + header.getValue());
			}
		} else if (header.getName().equals("Status")) { // Set status code
			if (header.getValue().indexOf(" ")>0){
				// Only the leading number is used: "404 Not Found" sets 404, while "200" alone
				// sets 200.
				ctx.getHttpServletResponse().setStatus(Integer.parseInt(header.getValue().substring(0,header.getValue().indexOf(" "))));
			} else {
				ctx.getHttpServletResponse().setStatus(Integer.parseInt(header.getValue()));
			}
			if (ctx.isDebug()) {
				ctx.debug("\n Adding setting Status: " +  header.getValue());
			}

		} else if (header.getName().equals("Content-length")) {	// Content-length is ignored
		} else {

			// addHeader keeps any existing values of the same name rather than replacing them.
			ctx.getHttpServletResponse().addHeader(header.getName(), header.getValue());
			if (ctx.isDebug()) {
				ctx.debug("\n Adding " + header.getName() + ": " +  header.getValue());
			}
		}
	}

}
