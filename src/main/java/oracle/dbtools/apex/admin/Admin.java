/*
 * Serves the listener administration page and receives its posted changes. doGet admits only
 * request paths containing one of the three listener page names; other paths get whitelisted files
 * under the scripts location or a refusal message. Both doGet and doPost take the caller's role
 * from the container roles first and otherwise fall back to an anonymous-admin session, which is
 * refused once Connections reports the listener as configured. The page is built by streaming an
 * HTML template and filling ${map.property} fields from AdminManager's field maps. Posts go to a
 * fresh AdminManager, whose recorded errors become a 400 plain-text reply.
 */
package oracle.dbtools.apex.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.apex.Connections;
import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.apex.utilities.Text;

public class Admin extends HttpServlet {

	private static final String ADMIN_HTML_PAGE = "/WEB-INF/adminTemplate.html";
	/**
	 * Set once in init from the context init parameter "version" and passed to every AdminManager
	 * this servlet builds; it stays null when the parameter is absent.
	 */
	private static String _version = null;

	// maximum session timeout for the anonymous admin session: 4 hours
	private static final int MAX_SESSION_TIMEOUT = 4 * 60 * 60;
	
	@Override
	public void init() throws ServletException {
		_version = this.getServletContext().getInitParameter("version");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// get request path to determine login action
        String uri = req.getRequestURI().toLowerCase();
		// check for listeneradmin, listenerstatus, listenerconfigure in requested resource path
		if (!uri.contains(AdminConstants.LISTENER_ADMIN) && !uri.contains(AdminConstants.LISTENER_STATUS) && !uri.contains(AdminConstants.LISTENER_CONFIG)) {
			// The page-name test runs on the lowercased URI, but this test runs on the URI as
			// sent, so a path such as /SCRIPTS/x.js falls through to the refusal.
			if (req.getRequestURI().contains(AdminConstants.STATICFILES_LOCATION)) {
				handleStaticContent(req, resp);
			} else {
				// handleError sets no status, so this refusal goes out with the container's
				// default status code.
				handleError(resp, "You are not Allowed to access APEX Listener Administration.");
			}

			return;
		}

		this.displayAdminPage(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// if Manager role, nothing to do - just report success to the client
		String roleType = getRoleType(req);
		// A user in neither container role is let in as AnonymousAdmin; with isCreate true,
		// getSessionRoleType returns that role after marking the session.
		if (roleType == null) {
			// set roleType to AnonymousAdmin & set session timeout (this is to let them into page)
			roleType =  this.getSessionRoleType(req, true);
			if ((roleType == null) || (!roleType.equalsIgnoreCase(AdminConstants.ROLE_ANONYMOUSADMIN))) {
				handleError(resp, "You are not Allowed to access APEX Listener Administration.");
				return;
			}
		}
		
		// anonymous access is only allowed while the listener is not yet configured
		if (roleType.equalsIgnoreCase(AdminConstants.ROLE_ANONYMOUSADMIN) && Connections.isConfigured()) {
			// Only anonymous callers hit this check; Admin and Manager container roles pass
			// whether or not connections are configured.
			handleError(resp, "The APEX Listener is already configured.  " + 
							  "Please login as Administrator to access APEX Listener Administration.");

			return;
		}

		// A Manager post is acknowledged with a single-space body and nothing is processed.
		if (roleType.equals(AdminConstants.ROLE_MANAGER)) {
			resp.setStatus(HttpServletResponse.SC_OK);
			write(resp, " ");
		}
		// if Administrator role, process the posted changes
		else if (roleType.equals(AdminConstants.ROLE_ADMINISTRATOR) || roleType.equals(AdminConstants.ROLE_ANONYMOUSADMIN)) {
			// A new AdminManager per request; problems it records are read back through
			// isErrorsFound and getAdminErrorMessage below.
			AdminManager adminMgr = new AdminManager(_version, roleType);
			try {
				adminMgr.processAdministration(req, resp);
			} catch (Exception e) {
				// The exception message goes to the static AdminManager.adminErrorMessage and the
				// trace to standard error.
				AdminManager.adminErrorMessage(e.getMessage());
				e.printStackTrace(System.err);
			}

			// if errors were reported, send them back to the client
			if (adminMgr.isErrorsFound()) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				resp.setContentType("text/plain");
				write(resp, adminMgr.getAdminErrorMessage());
				adminMgr.clearMessages();
			} else {
				resp.setStatus(HttpServletResponse.SC_OK);
				write(resp, " ");
				// After a successful anonymous save, the session carrying the AnonymousAdmin
				// attribute is dropped, so the next request goes through role resolution again.
				if (roleType.equals(AdminConstants.ROLE_ANONYMOUSADMIN)) {
					HttpSession session = req.getSession(false);
					// invalidate session 
					if (session != null) {
						session.invalidate();
					}
				}
			}
		}
	}

	/**
	 * Gate for doGet: resolves the role the same way doPost does and renders the page only for a
	 * caller who passes both checks.
	 */
	private void displayAdminPage(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String roleType = getRoleType(req);
		if (roleType == null) {
			// set roleType to AnonymousAdmin & set session timeout (this is to let them into page)
			roleType =  this.getSessionRoleType(req, true);
			if ((roleType == null) || (!roleType.equalsIgnoreCase(AdminConstants.ROLE_ANONYMOUSADMIN))) {
				handleError(resp, "You are not Allowed to access APEX Listener Administration.");
				return;
			}
		}

		// anonymous access is only allowed while the listener is not yet configured
		if (roleType.equalsIgnoreCase(AdminConstants.ROLE_ANONYMOUSADMIN) && Connections.isConfigured()) {
			handleError(resp, "The APEX Listener is already configured.  " + 
							  "Please login as Administrator to access APEX Listener Administration.");

			return;
		}
		
		displayAdminHTML(req, resp, roleType);
	}

	/**
	 * Streams the template line by line, replacing a ${map.property} field with the value from
	 * AdminManager's field maps; only the first field on a line is parsed. For
	 * "${conn.db.hostname}", start lands after "${", jspField is "conn.db.hostname", keyMap is
	 * "conn" and propertyName is "db.hostname". Lines whose map or property is unknown are written
	 * unchanged, field included.
	 */
	public void displayAdminHTML(HttpServletRequest req, HttpServletResponse resp, String roleType) throws ServletException, IOException {

        AdminManager adminManager = new AdminManager(_version, roleType);
        HashMap<String, HashMap<String, String>> fieldMap = adminManager.getFieldMaps();
        HashMap<String, String> propertyMap = null;
        String line = null;
        String jspField = null;
        String keyMap = null;
        String propertyName = null;
        
        int start = 0;
        int end = 0;

        resp.setContentType("text/html");
        Text.setCharacterEncoding(resp);
        resp.addHeader("Cache-Control", "post-check=0, pre-check=0");
		
		ServletContext sc = getServletContext();
		ServletOutputStream out = null;
		BufferedReader br = null;
		
		try {
			out = resp.getOutputStream();
			InputStream resource = sc.getResourceAsStream(ADMIN_HTML_PAGE);
	        br = new BufferedReader(Text.reader(resource));

			while ((line = br.readLine()) != null) {
                if (line.contains("${")) {
                    // The +2 skips the two characters of JSPSTART, and the search for JSPEND
                    // starts there so that a brace earlier on the line is not taken.
                    start = line.indexOf(AdminConstants.JSPSTART) + 2;
                    end = line.indexOf(AdminConstants.JSPEND, start);
                    jspField = line.substring(start, end);
                    // The map key ends at the first dot, so property names may themselves contain
                    // dots, as db.hostname does.
                    keyMap = jspField.substring(0, jspField.indexOf("."));
                    if (fieldMap.containsKey(keyMap)) {
                        propertyMap = fieldMap.get(keyMap);
                        propertyName = jspField.substring(jspField.indexOf(".") + 1);
                        if (propertyMap.containsKey(propertyName)) {
                            String value = propertyMap.get(propertyName);
                            // blank out missing values and excluded properties
                            if (value == null || AdminConstants.EXCLUDEPROPERTIES.contains(propertyName)) {
                                value = "";
                            }
                            // replace swaps every occurrence of this same field on the line, but a
                            // different field later on the line stays as written.
                            line = line.replace(AdminConstants.JSPSTART + jspField + AdminConstants.JSPEND, value);
                        }
                    }
                }
				out.println(line);
			}
		} catch (IOException e) {
			// A read or write failure is logged with its first stack frame as the message and the
			// page is left cut short; the finally block still closes both streams.
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
			return;
		} finally {
			Closeables.close(br, out);
		}
	}

	private void handleStaticContent(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		InputStream is = null;
		ServletOutputStream os = null;
		try {
			// The extension is the text after the last dot; a URI without a dot yields the whole
			// URI, which starts with a slash and so is not in the allowed set.
			String fileExtension = req.getRequestURI().substring(req.getRequestURI().lastIndexOf(".") + 1);
			// Unlisted types return with nothing written, leaving an empty response.
			if (fileExtension == null || !AdminConstants.staticFileTypes.contains(fileExtension.toLowerCase())) {
				return;
			}
			// Keeps the path from the last /scripts onward, so
			// /apex/listenerAdmin/scripts/admin.js becomes /scripts/admin.js, which is then loaded
			// from the web application's resources.
			String resourceName = req.getRequestURI().substring(req.getRequestURI().lastIndexOf(AdminConstants.STATICFILES_LOCATION));
			// The content type comes from the container's MIME mapping of the full URI.
			String contentType = this.getServletContext().getMimeType(req.getRequestURI());

			resp.setContentType(contentType);
			Text.setCharacterEncoding(resp);
			ServletContext sc = getServletContext();
			is = sc.getResourceAsStream(resourceName);
			os = resp.getOutputStream();

			StreamCopy.drain(is, os);
		} finally {
			Closeables.close(is, os);
		}
	}

	private String getRoleType(HttpServletRequest req) throws ServletException, IOException {
		String roleType = null;
		
		// Admin is tested before Manager, so a user holding both roles is treated as Admin.
		if (req.isUserInRole(AdminConstants.ROLE_ADMINISTRATOR)) {
			roleType = AdminConstants.ROLE_ADMINISTRATOR;
        } else if (req.isUserInRole(AdminConstants.ROLE_MANAGER)) {
        	roleType = AdminConstants.ROLE_MANAGER;
        } 
		
		return roleType;
	}

	/**
	 * With isCreate true, the session is created or reused, marked AnonymousAdmin and given a
	 * 14400-second (4 hour) idle limit in seconds, and that role is returned. With isCreate false,
	 * it only reads the roleType attribute of an existing session and returns null when there is
	 * none.
	 */
	private String getSessionRoleType(HttpServletRequest req, boolean isCreate) throws ServletException, IOException {
		String roleType = null;

        HttpSession session =  req.getSession(isCreate);
        
        // create session if requested, then add role type to session to know user is allowed to bypass logon screen
        if (isCreate) {
        	session.setAttribute("roleType", AdminConstants.ROLE_ANONYMOUSADMIN);
        	session.setMaxInactiveInterval(MAX_SESSION_TIMEOUT);
        	roleType = AdminConstants.ROLE_ANONYMOUSADMIN;
        } else if (session != null) {
        	roleType = (String)session.getAttribute("roleType");
	        if (roleType != null){
	            // granted access to AnonymousAdmin if the ANONYMOUS Admin session exists
	            if ((roleType.equalsIgnoreCase(AdminConstants.ROLE_ANONYMOUSADMIN))) {
	            	roleType = AdminConstants.ROLE_ANONYMOUSADMIN;
	            }
	        }
        }
		
		return roleType;
	}
	
	private void handleError(HttpServletResponse resp, String errMsg) throws UnsupportedEncodingException, IOException {
		
		write(resp, errMsg);
	}

	/**
	 * The output stream is handed to Closeables.close as soon as the bytes are written, so callers
	 * send one message per response through this method.
	 */
	private void write(HttpServletResponse resp, String msg) throws UnsupportedEncodingException, IOException {
		ServletOutputStream out = null;

		try {
			out = resp.getOutputStream();
			out.write(Text.getBytes(msg));
		} finally {
			Closeables.close(out);
		}
	}
}
