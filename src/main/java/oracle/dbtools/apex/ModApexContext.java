/*
 * Holds the per-request state shared by the servlet and its helpers: the response stream with an
 * optional gzip wrapper, a lazily opened database connection, a lower-cased copy of the request
 * parameters, named timers and a statistics record. The constructor copies the parameters,
 * registers the request with Statistics and derives the procedure name and the flexible-parameter
 * flag from the URL path. Output goes through the write methods, which switch to a gzip stream
 * once setZip(true) has been called. close() ends the gzip stream, flushes the response, commits
 * and releases the connection and finishes the statistics record, and it acts only on its first
 * call; handleError(Exception) also ends by calling it.
 */
package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.admin.AdminManager;
import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.statistics.Request;
import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.Text;

public class ModApexContext implements Closeable {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
	private OWA _owa = null;
	private boolean _zip = false;
	private GZIPOutputStream _gzipoutputstream = null;
	private boolean _isDebug = false;
	private HttpServletResponse _resp;
	private ServletOutputStream _out;
	private ServletContext _ctx;
	private HttpServletRequest _req;
	private HashMap<String, Long> _timers;
	private Connection _conn;
	private HashMap<String, Object> _params;
	private boolean _isClosed;
	private boolean _cacheFiles;
	private Request _statRequest;
	/**
	 * Counts bytes before any gzip compression, since the write methods add the uncompressed
	 * length.
	 */
	private double _bytesWritten = 0.0;
	private long _startTime;
	private boolean _monitoring = false;
	private final String _procedureName;
	private final boolean _flexibleParameters;

	public ModApexContext(ServletContext ctx, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		_ctx = ctx;
		_req = req;
		_resp = resp;
		_out = resp.getOutputStream();
		_isClosed = false;
		_conn = null;

		_owa = new OWA(this);
		_params = null;

		// Copy all url parameters to mapped storage
		Enumeration<String> paramNames = req.getParameterNames();
		while( paramNames.hasMoreElements() ) {
			String name = paramNames.nextElement();
			for ( String value : req.getParameterValues(name) ) {
				addValue(name, value);
			}
		}
		// Start request timer
		_statRequest = new Request(this);
		_startTime = System.currentTimeMillis();
		Statistics.getInstance().addRequest(_statRequest);
		// The log entry starts with the request's time when "Logging" is on.
		_monitoring = Boolean.parseBoolean(ApexConfig.apexConfig().get("apex.log.logging", "false"));
		if( isMonitorInfo() )
			_statRequest.setMonitorInfo(sdf.format(_startTime) );

		// Determine the procedure name for this request
		_procedureName = getProcedureName(req);
		
		// Flexible parameter handling
		_flexibleParameters = usesFlexibileParameters(req);
	}

	/**
	 * True only for a path starting with "/!": "/!pkg.proc" gives true, and "/pkg.proc" gives
	 * false.
	 */
	private boolean usesFlexibileParameters(HttpServletRequest req) {
		String path = getPath(req);
		// If it starts with '/!'
		if( path.startsWith("/!")) return true;
		return false;
	}

	public String getMimeType(String filename) {
		return _ctx.getMimeType(filename);
	}

	public Request getRequest() {
		return _statRequest;
	}

	public double getBytesWritten() {
		return _bytesWritten;
	}

	public long getStartTime() {
		return _startTime;
	}
	
	public String getProcedureName() {
		return _procedureName;
	}
	
	public boolean hasFlexibleParameters() {
		return _flexibleParameters;
	}
	
	/**
	 * CLOB results are streamed in chunks of up to 8192 characters, each converted and written
	 * through write(String); other results are written as one string. Read and write failures are
	 * only printed, so the caller gets no signal.
	 */
	public void write(OWAResults results) {
		if (results.isClob()) {
			try {
				Reader reader = results.getCharacterStream();
				char[] buff = new char[8192];
				int cnt;
				String s = null;
				while ( (cnt=reader.read(buff)) != -1 ) {
					s = new String(buff,0,cnt);
					write(s);
				}
			} catch (IOException e) {				
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				write( results.getContent()  );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * A null string writes nothing. The gzip stream is created on the first write after zipping is
	 * switched on and wraps the current output stream; later writes reuse it until close()
	 * finishes it.
	 */
	public void write(String s) throws UnsupportedEncodingException, IOException {
		if (s != null) {
			byte[] bytes = Text.getBytes(s);
			_bytesWritten += bytes.length;
			if (_zip ) {
				if (_gzipoutputstream == null) {
					_gzipoutputstream = new GZIPOutputStream(_out);
				}
				_gzipoutputstream.write( bytes );
			} else if (s != null ){ 
				_out.write(  bytes );
			}
		}
	}
	
	/**
	 * Writes the first cnt bytes of buffer, compressed when zipping is on, and counts them the
	 * same way as write(String).
	 */
	public void write(byte[] buffer,int cnt) throws IOException {
		_bytesWritten += cnt;
		if (_zip ) {
			if (_gzipoutputstream == null) {
				_gzipoutputstream = new GZIPOutputStream(_out);
			}
			_gzipoutputstream.write( buffer,0,cnt);
		} else {
			_out.write(  buffer,0,cnt);
		}
	}	
	
	/**
	 * Output goes to standard output, and only while debugging is switched on for this context.
	 */
	public void debug(String s) {
		if (_isDebug) {
			try {
				// A newline is appended unless the text already ends with one.
				if ( s.endsWith("\n") ) {
					System.out.write(Text.getBytes(s));	
				} else {
					System.out.write(Text.getBytes(s + "\n"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isZip() {
		return _zip;
	}

	public void setZip(boolean zip) {
		_zip = zip;
		// The Content-Encoding header is set only when the body is written through gzip.
		if (zip)
			_resp.setHeader("Content-Encoding", "gzip");
	}

	public GZIPOutputStream getGzipoutputstream() {
		return _gzipoutputstream;
	}

	public boolean isDebug() {
		return _isDebug;
	}

	public void setDebug(boolean debug) {
		_isDebug = debug;
	}

	public HttpServletResponse getHttpServletResponse() {
		return _resp;
	}
	
	/**
	 * Replaces both the response and the stream that later writes use.
	 */
	public void setHttpServletResponse(HttpServletResponse resp) throws IOException {
		_resp = resp;
		_out = resp.getOutputStream();
	}

	public void closeConnection() {
		if (_conn != null) {
			try {
				// Commits before releasing, so work done by the procedure persists. Failures are
				// only logged, and the connection is released either way.
				_conn.commit();
			} catch (Exception e) {
				System.err.println(e.getLocalizedMessage());
			}
			Closeables.close(_conn);
			_conn = null;
		}
	}

	/**
	 * Order matters: closing the gzip stream writes its trailer before the response buffer is
	 * flushed, and flush failures are ignored. The connection is then committed and released and
	 * the statistics record finished. The flag makes any later call do nothing.
	 */
	public void close() {
		if (!_isClosed) {
			Closeables.close(_gzipoutputstream);
			_gzipoutputstream = null;
			if (_resp != null) {
				try {
					_resp.flushBuffer();
				} catch (Exception e) {}	
			}
			closeConnection();
			Statistics.getInstance().finishRequest(_statRequest);
			_isClosed = true;
		} 
	}
	
	public void setHttpServletRequest(HttpServletRequest req) {
		_req = req;
	}

	public HttpServletRequest getHttpServletRequest() {
		return _req;
	}

	/**
	 * Starting a key again overwrites its earlier time.
	 */
	public void startTimer(String key) {
		long time  = System.currentTimeMillis();
		if (_timers == null) {
			_timers  = new HashMap<String,Long>();
		}
		_timers.put(key, time);
	}

	/**
	 * The key must have been started with startTimer; otherwise the lookup or its unboxing throws
	 * NullPointerException.
	 */
	public long getElapsedTime(String key) {
		long time  = System.currentTimeMillis();
		long oldTime = _timers.get(key);
		return time - oldTime;
	}

	public void printElapsedTime(String key) {
		if ( isDebug() ) {
			long time  = System.currentTimeMillis();
			long oldTime = _timers.get(key);
			debug(key + ": " + (time - oldTime) + " ms");
		}
	}

	/**
	 * Opens a pooled connection on first use and returns the same one until closeConnection
	 * releases it.
	 */
	public Connection getConnection() throws SQLException, IOException {
		if (_conn == null) {
			_conn = Connections.getConnection();
		}
		return _conn;
	}

	/**
	 * Names are stored lower-cased. The first value is kept as a String; a second turns the entry
	 * into a list holding both, and further values are appended, so a=1 then A=2 leaves "a" mapped
	 * to ["1", "2"]. The lookup methods don't lower-case their key, so callers pass lower-case
	 * names.
	 */
	public void addValue(String name, String value) {
		name = name.toLowerCase();
		if (_params == null) {
			_params = new HashMap<String, Object>();
		}
		debug("++Adding:" + name + "=" + value + "\n");
		if (_params.get(name) == null) {
			_params.put(name, value);
		} else if ( ((_params.get(name) instanceof ArrayList)) ) {
			( (ArrayList)_params.get(name)).add(value);
		} else if ( _params.get(name) instanceof String)   {
			String temp = (String)_params.get(name);
			_params.put(name, new ArrayList<String>());
			(( (ArrayList)_params.get(name))).add(temp);
			(( (ArrayList)_params.get(name))).add(value);
		} 
	}

	/**
	 * Returns null for unknown names and for names holding more than one value; getParameterValues
	 * returns those.
	 */
	public String getParameter(String key) {
		if (_params != null && _params.get(key) instanceof String) {
			return (String)_params.get(key);
		} 
		return null;

	}

	/**
	 * Enumerates the keys of a copy of the map, so later additions do not change it; null when no
	 * parameter was ever added.
	 */
	public Enumeration getParameterNames() {
		if (_params != null) {
			return  new Hashtable(_params).keys();
		}
		return null;
	}

	/**
	 * A single value comes back as a one-element array; null when the name or the whole map is
	 * absent.
	 */
	public String[] getParameterValues(String key) {
		if (_params != null) {
			Object obj = _params.get(key);
			if (obj != null) {
				if (obj instanceof String) {
					return new String[]{(String)obj};
				} else {
					ArrayList values =  (ArrayList)_params.get(key);
					String[] ret = new String[values.size()];
					values.toArray(ret);
					return ret;
				}
			}
		}
		return null;
	}
	
	/**
	 * When apex.debug.printDebugToScreen is true, which is the default, the escaped message is
	 * written into the body before the 500 status is sent. The error is recorded on the statistics
	 * record and the context is closed; I/O failures while doing so are swallowed.
	 */
	public void handleError(Exception e) {
		try {
			if ( ApexConfig.apexConfig().get("apex.debug.printDebugToScreen", "true").equalsIgnoreCase("true") ) {
			  write( AdminManager.escapeHtml(e.getLocalizedMessage()) );
			}
			_statRequest.setError(true, e.getLocalizedMessage(), new Date());
			System.err.println(e.getLocalizedMessage());
			_resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "System Unavailable. Please try again later.");
			close();
		} catch (UnsupportedEncodingException e1) {
			/* Already closing due to exception */
		} catch (IOException e1) {
			/* Already closing due to exception */
		}
	}
	
	/**
	 * Unlike the exception variant, this records the status and message and sends the error but
	 * leaves the context open.
	 */
	public void handleError(int statusCode, String errorMessage) {
		try {
			final String msg = "HTTP Status Code: "+statusCode+"  "+errorMessage;
			_statRequest.setError(true, msg, new Date());
			_resp.sendError( statusCode ,errorMessage);
		} catch (IOException e1) {
			/* Already closing due to exception */
		}
	}
	

    public boolean isClosed() {
		return _isClosed;
	}

	public OWA getOWA() {
		return _owa;
	}
	
	/**
	 * @return true if file caching is enabled
	 */
	public boolean isCacheFiles() {
		return CacheManager.getInstance().isCachingEnabled();
	}

	public String[] getPreProcessProcedures() {
		return getProcessorProcedureNames("procedure.preProcess");
	}
	
	public String[] getPostProcessProcedures() {
		return getProcessorProcedureNames("procedure.postProcess");
	}
	
	/**
	 * The key is prefixed with "apex.", so "procedure.preProcess" reads
	 * "apex.procedure.preProcess"; the result is null when the key is unset, and otherwise the
	 * comma-separated names as an array.
	 */
	public String[] getProcessorProcedureNames(String key) {
		String procedures = ApexConfig.apexConfig().get("apex." + key );
		if (procedures == null) {
		   return null;
		}
		return Text.commaDelimited(procedures);
	}

	public boolean isMonitorInfo() {
		return _monitoring;
	}

	public int getServerID() {
		return Connections.getServerID();
	}
	
	/**
	 * The last path segment names the procedure: "/pkg.proc" gives "pkg.proc". A GET of "/100/1"
	 * with no query string splits into ["", "100", "1"], so it becomes "f" with p="100:1". An
	 * empty last segment, as for "/", takes apex.misc.defaultPage, which defaults to "apex". A
	 * leading "!" is dropped, so "/!pkg.proc" gives "pkg.proc".
	 */
	private String getProcedureName(HttpServletRequest req) {
		String path = getPath(req);
		String rawProc = path.substring( path.lastIndexOf("/") + 1 );
		String[] parts = path.split("/");
		String queryString = req.getQueryString(); 
		// A GET on a two segment path without query string is treated as
		// an application and page reference
		if (parts.length == 3 && queryString == null && req.getMethod().equals("GET") ) {
			rawProc = "f";
			// Pass both segments to the f procedure as the p parameter
			addValue("p", parts[1] + ":" + parts[2]);
		} else if (rawProc == null || rawProc.equals("")) {
			rawProc = ApexConfig.apexConfig().get("apex.misc.defaultPage", "apex");
		}
		if( rawProc.startsWith("!") ) {
			rawProc = rawProc.substring(1);
		}
		return rawProc;
	}

	/**
	 * Combines the servlet path and the optional path info to return the URL fragment
	 * representing for example an apex page number or page alias.
	 * 
	 * @return the path associated with this URL
	 */
	static String getPath(HttpServletRequest req) {
		StringBuilder path = new StringBuilder();
		path.append(req.getServletPath());
		String pathInfo = req.getPathInfo();
		if (pathInfo != null)
			path.append(pathInfo);
		return path.toString();
	}

}
