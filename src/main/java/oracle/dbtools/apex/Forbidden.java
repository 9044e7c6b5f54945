/*
 * Overriding service, which HttpServlet otherwise uses to dispatch to doGet, doPost and the rest,
 * makes the 403 apply to every HTTP method alike.
 */
package oracle.dbtools.apex;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Utility servlet that returns an HTTP 403 Forbidden for every request.
 */
public class Forbidden extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

}
