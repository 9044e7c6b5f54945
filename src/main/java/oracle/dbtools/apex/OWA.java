package oracle.dbtools.apex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.apex.utilities.Text;
import oracle.dbtools.rt.jdbc.JDBCArrays;
import oracle.dbtools.rt.util.LongestString;
import oracle.jdbc.OracleCallableStatement;

/**
 * Runs a request's procedure through the PL/SQL web gateway protocol on the context's connection:
 * sets the CGI environment, calls the procedure with the request parameters bound by name, fetches
 * the page it wrote through htp, and hands on a file it sent through wpg_docload. Error codes: 201
 * unknown procedure, 306 wrong arguments, otherwise the database error code.
 */
public class OWA {
	/**
	 * Arguments are the count, the names array and the values array. htp.init empties the page
	 * buffer, so a page left by an earlier request on the same session is not returned.
	 */
	private static final String INIT = "begin\n owa.init_cgi_env(?, ?, ?);\n htp.init;\nend;";
	private static final String GET_PAGE = "begin\n owa.get_page(?, ?);\nend;";
	private static final String GET_DOC_INFO = "begin\n wpg_docload.get_download_file(?);\nend;";
	private static final String GET_BLOB = "begin\n wpg_docload.get_download_blob(?);\nend;";
	private static final String RESET = "begin\n dbms_session.modify_package_state(dbms_session.reinitialize);\nend;";
	/** Lines asked for by each owa.get_page call; fewer coming back means the page is complete. */
	private static final int PAGE_LINES = 1000;
	/**
	 * The PL/SQL VARCHAR2 limit, so no line fetched by owa.get_page is cut.
	 */
	private static final int LINE_LENGTH = 32767;

	private final ModApexContext _ctx;
	private int _errCode = 0;
	/** The wpg_docload document info; not null when the procedure sent a file. */
	private String _docInfo = null;

	public OWA(ModApexContext ctx) {
		_ctx = ctx;
	}

	/**
	 * Sets the request's CGI environment in the database session and empties the page buffer.
	 * A failure is handed to the context, which answers 500 and closes.
	 */
	public void init(HttpServletRequest req) {
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		String pathInfo = req.getPathInfo();
		cgi(names, values, "REQUEST_METHOD", req.getMethod());
		// With a path info, the script is the context and servlet path and PATH_INFO is the rest.
		// Without one, the servlet path becomes PATH_INFO, e.g. context "/apex" and servlet "/f"
		// give SCRIPT_NAME "/apex" and PATH_INFO "/f".
		cgi(names, values, "SCRIPT_NAME", req.getContextPath() + (pathInfo == null ? "" : req.getServletPath()));
		cgi(names, values, "PATH_INFO", pathInfo == null ? req.getServletPath() : pathInfo);
		cgi(names, values, "QUERY_STRING", req.getQueryString());
		cgi(names, values, "SERVER_NAME", req.getServerName());
		cgi(names, values, "SERVER_PORT", String.valueOf(req.getServerPort()));
		cgi(names, values, "SERVER_PROTOCOL", req.getProtocol());
		cgi(names, values, "SERVER_SOFTWARE", Connections.getServerInfo());
		cgi(names, values, "REQUEST_PROTOCOL", req.getScheme());
		cgi(names, values, "REMOTE_ADDR", req.getRemoteAddr());
		cgi(names, values, "REMOTE_HOST", req.getRemoteHost());
		cgi(names, values, "REMOTE_USER", req.getRemoteUser());
		cgi(names, values, "CONTENT_TYPE", req.getContentType());
		// An unknown length is passed on as "-1", the value getContentLength returns for it.
		cgi(names, values, "CONTENT_LENGTH", String.valueOf(req.getContentLength()));
		cgi(names, values, "GATEWAY_INTERFACE", "CGI/1.1");
		cgi(names, values, "PLSQL_GATEWAY", "WebDb");
		cgi(names, values, "GATEWAY_IVERSION", "2");
		cgi(names, values, "REQUEST_IANA_CHARSET", Text.defaultEncoding());
		Enumeration<String> headers = req.getHeaderNames();
		// The servlet API lets getHeaderNames return null when the container refuses access to
		// headers.
		while (headers != null && headers.hasMoreElements()) {
			String header = headers.nextElement();
			// Header names follow the CGI form, e.g. "Content-Type" gives "HTTP_CONTENT_TYPE".
			cgi(names, values, "HTTP_" + header.toUpperCase().replace('-', '_'), req.getHeader(header));
		}
		OracleCallableStatement stmt = null;
		try {
			stmt = (OracleCallableStatement) _ctx.getConnection().prepareCall(INIT);
			// names and values are filled together by cgi, so they have equal length and matching
			// order; each array's element size is its longest string.
			stmt.setInt(1, names.size());
			JDBCArrays.setStringArray(stmt, 2, longest(names), names);
			JDBCArrays.setStringArray(stmt, 3, longest(values), values);
			stmt.execute();
		} catch (SQLException e) {
			_ctx.handleError(e);
		} catch (IOException e) {
			_ctx.handleError(e);
		} finally {
			Closeables.close(stmt);
		}
		// Cleared even when the call failed, so isFileDownload never reports a file from the
		// previous request.
		_docInfo = null;
	}

	private static void cgi(List<String> names, List<String> values, String name, String value) {
		names.add(name);
		// Null becomes "", which keeps the two arrays the same length and leaves no null to bind.
		values.add(value == null ? "" : value);
	}

	private static int longest(List<String> strings) {
		LongestString longest = new LongestString();
		for (String s : strings) {
			longest.string(s);
		}
		return longest.longest();
	}

	/**
	 * Runs the request's procedure: with name and value arrays for a "/!" path, otherwise with each
	 * request parameter bound by name, repeated names as one array.
	 *
	 * @return true if it ran; otherwise getErrCode tells why
	 */
	public boolean execute(HttpServletRequest req) {
		// Reset so a failure from an earlier call on this object is not reported again.
		_errCode = 0;
		try {
			if (_ctx.hasFlexibleParameters()) {
				FlexibleParameters.execute(_ctx);
				return true;
			}
			return call(true);
		} catch (SQLException e) {
			_errCode = e.getErrorCode();
			// A PLS code in the message replaces the database error code, so callers get the same
			// 201 or 306 that call gives.
			if (e.getMessage().indexOf("PLS-00201") > 0) {
				_errCode = 201;
			} else if (e.getMessage().indexOf("PLS-00306") > 0) {
				_errCode = 306;
			}
			error(e);
		} catch (IOException e) {
			error(e);
		}
		return false;
	}

	/**
	 * Logs the error, marks the request as failed and adds it to debug output. Nothing is written
	 * to the client.
	 */
	private void error(Exception e) {
		System.err.println(e.getLocalizedMessage());
		_ctx.getRequest().setError(true, e.getLocalizedMessage(), new Date());
		if (_ctx.isDebug()) {
			_ctx.debug("\nError: " + e.getLocalizedMessage() + "\n");
		}
	}

	/**
	 * Calls the procedure with the request parameters as its named arguments. A parameter it does
	 * not declare, several values for a single valued argument, or the database's PLS-00306 reload
	 * the procedure's arguments once, in case it was changed, and then give 306.
	 */
	private boolean call(boolean reload) throws SQLException, IOException {
		String name = _ctx.getProcedureName();
		Procedure proc = Procedure.getProcedure(_ctx, name, true);
		if (!proc.isValid()) {
			_errCode = 201;
			return false;
		}
		List<Argument> args = new ArrayList<Argument>();
		List<String[]> binds = new ArrayList<String[]>();
		StringBuilder sql = new StringBuilder("begin\n ").append(name).append("(");
		Enumeration<?> params = _ctx.getParameterNames();
		while (params != null && params.hasMoreElements()) {
			String param = (String) params.nextElement();
			// Matched in upper case, the form in which the dictionary holds argument names.
			Argument arg = proc.getArgument(param.toUpperCase());
			String[] values = _ctx.getParameterValues(param);
			// Fails for an undeclared parameter, or for several values given to an argument that
			// is not a table.
			if (arg == null || (values.length > 1 && !arg.isArray())) {
				// Only the first pass reloads, so there is at most one reload and one recursive
				// call.
				if (reload && Procedure.reloadProcedure(_ctx, name)) {
					return call(false);
				}
				_errCode = 306;
				_ctx.getRequest().setError(true, "Wrong arguments for " + name + ": " + param, new Date());
				return false;
			}
			// Named notation, so request order need not match declaration order, e.g. "begin\n p(A
			// => ?, B => ?);\nend;".
			sql.append(args.isEmpty() ? "" : ", ").append(arg.getCol()).append(" => ?");
			args.add(arg);
			binds.add(values);
		}
		sql.append(");\nend;");

		OracleCallableStatement stmt = null;
		try {
			_ctx.startTimer("Parse");
			stmt = (OracleCallableStatement) _ctx.getConnection().prepareCall(sql.toString());
			_ctx.printElapsedTime("Parse");
			if (_ctx.isDebug()) {
				_ctx.debug("\n-----\n" + sql + "\n");
			}
			// Bind position i + 1 is the order in which the placeholders were appended above.
			for (int i = 0; i < args.size(); i++) {
				String[] values = binds.get(i);
				if (args.get(i).isArray()) {
					JDBCArrays.setStringArray(stmt, i + 1, longest(Arrays.asList(values)), values);
				} else {
					// Only the first value is bound; more than one was already rejected above for
					// an argument that is not a table.
					stmt.setString(i + 1, values[0]);
				}
			}
			_ctx.startTimer("Exec");
			stmt.execute();
			// Only execution is counted as database time; parsing is timed separately.
			_ctx.getRequest().setDBTime(_ctx.getElapsedTime("Exec"));
			_ctx.printElapsedTime("Exec");
			return true;
		} catch (SQLException e) {
			if (reload && e.getMessage().indexOf("PLS-00306") > 0 && Procedure.reloadProcedure(_ctx, name)) {
				Closeables.close(stmt);
				// Nulled so the finally block does not close this statement a second time.
				stmt = null;
				return call(false);
			}
			throw e;
		} finally {
			Closeables.close(stmt);
		}
	}

	/**
	 * Fetches the page that the procedure wrote, headers first, and whether it sent a file.
	 */
	public OWAResults getPage() throws SQLException {
		StringBuilder page = new StringBuilder();
		OracleCallableStatement stmt = null;
		CallableStatement info = null;
		try {
			Connection conn = connection();
			stmt = (OracleCallableStatement) conn.prepareCall(GET_PAGE);
			int lines;
			do {
				// Parameter 2 is in and out: the number of lines asked for goes in, the number
				// returned comes out.
				stmt.registerIndexTableOutParameter(1, PAGE_LINES, Types.VARCHAR, LINE_LENGTH);
				stmt.setInt(2, PAGE_LINES);
				stmt.registerOutParameter(2, Types.INTEGER);
				stmt.execute();
				String[] part = (String[]) stmt.getPlsqlIndexTable(1);
				lines = stmt.getInt(2);
				// Only the first lines entries of the table are filled.
				for (int i = 0; i < lines; i++) {
					page.append(part[i]);
				}
			} while (lines == PAGE_LINES);

			info = conn.prepareCall(GET_DOC_INFO);
			info.registerOutParameter(1, Types.VARCHAR);
			info.execute();
			// Null unless the procedure sent a file through wpg_docload.
			_docInfo = info.getString(1);
			if (_docInfo != null) {
				_ctx.getRequest().setFile(true);
			}
		} finally {
			Closeables.close(stmt, info);
		}
		if (_ctx.isDebug()) {
			_ctx.debug("\nPage:\n" + page + "\n");
		}
		return new OWAResults(page.toString());
	}

	public int getErrCode() {
		return _errCode;
	}

	public boolean isFileDownload() {
		return _docInfo != null;
	}

	/**
	 * Writes the file that the procedure sent to tempFileName, or to a temporary file removed
	 * afterwards when it is null, and streams it to the response.
	 *
	 * @return the file written
	 */
	public File downloadFile(String tempFileName) {
		File file = null;
		CallableStatement stmt = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Without a name, createTempFile picks a unique file ending in ".tmp".
			file = (tempFileName != null) ? new File(tempFileName) : File.createTempFile("download", null);
			stmt = connection().prepareCall(GET_BLOB);
			stmt.registerOutParameter(1, Types.BLOB);
			stmt.execute();
			Blob blob = stmt.getBlob(1);
			in = blob.getBinaryStream();
			out = new FileOutputStream(file);
			StreamCopy.drain(in, out);
			// Closed before streamFile reads the file, so everything written has been flushed to
			// it.
			Closeables.close(in, out);
			FileUtil.streamFile(file.getPath(), _ctx.getHttpServletResponse());
		} catch (SQLException e) {
			// A database error goes to the context, which answers 500; an I/O error is only
			// recorded.
			_ctx.handleError(e);
		} catch (IOException e) {
			error(e);
		} finally {
			Closeables.close(in, out, stmt);
			// A named file is kept for the caller. A temporary one is deleted, so the File
			// returned for it no longer exists.
			if (tempFileName == null && file != null) {
				file.delete();
			}
		}
		return file;
	}

	/**
	 * Resets the package state of the database session before the connection goes back to the pool.
	 */
	public void resetSession() throws IOException, SQLException {
		CallableStatement stmt = null;
		try {
			// Reinitializing clears package variables, so the next request on this session starts
			// from fresh package state.
			stmt = _ctx.getConnection().prepareCall(RESET);
			stmt.execute();
		} finally {
			Closeables.close(stmt);
		}
		_docInfo = null;
	}

	/**
	 * @return false if the request's procedure is not found in the database; a name not found
	 *         before is looked up again, so a procedure created since is seen. A failed lookup is
	 *         left for execute to report.
	 */
	public boolean validateProcedure() {
		String name = _ctx.getProcedureName();
		try {
			if (Procedure.getProcedure(_ctx, name, true).isValid()) {
				return true;
			}
			// Looked up again only after the first lookup found nothing.
			return Procedure.reloadProcedure(_ctx, name) && Procedure.getProcedure(_ctx, name).isValid();
		} catch (SQLException e) {
			error(e);
		} catch (IOException e) {
			error(e);
		}
		// A failed lookup returns true, so execute runs and reports the error with its code.
		return true;
	}

	/**
	 * Wraps IOException so getPage and downloadFile deal only with SQLException.
	 */
	private Connection connection() throws SQLException {
		try {
			return _ctx.getConnection();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}
}
