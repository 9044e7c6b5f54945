/*
 * Holds one page produced by the database, either as a string body with headers split off its
 * start or as a CLOB whose leading characters hold the headers and whose remainder is the body.
 * Headers are parsed into trimmed name and value pairs, getCharacterStream skips the CLOB's header
 * characters, and close releases the CLOB.
 */
package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.sql.CLOB;

public class OWAResults implements Closeable {
	

	public OWAResults(String results) {
		this(null, results);
	}

	/**
	 * idx counts the characters at the start of the CLOB that come before the body.
	 */
	public OWAResults(String headers, CLOB clob, long idx )
	{
		setHeaders(headers);
		_clob = clob;
		_clobStart = idx;

	}

	/**
	 * Given headers, results is used as the body unchanged. Otherwise the text is split at the
	 * first blank line, so "Content-type: text/html\n\n<p>" gives one header and the body "<p>".
	 * Text with no blank line after its first character is trimmed and kept whole as the body.
	 */
	public OWAResults(String headers, String results) {
		if (headers != null) {
			setHeaders(headers);
			_body = results;
		} else if (headers == null && results.indexOf("\n\n") > 0) {
			int endHeaders = results.indexOf("\n\n");
			if (endHeaders > 0) {
				setHeaders(results.substring(0, endHeaders));				
				_body = results.substring(endHeaders + 2);
			}
		} else {
			_body = results.trim();
		}

	}

	
	@Override
	public void close() throws IOException {
		Closeables.close(_clob);
	}
	
	public Reader getCharacterStream() throws IOException, SQLException {
		Reader r = _clob.getCharacterStream();
		// Skips the first _clobStart characters, which hold the headers; a read call may hand out
		// fewer than asked for, so it reads until all of them are consumed.
		char[] buff = new char[(int)_clobStart];
		int n = 0, cnt;
		while (n < buff.length && (cnt = r.read(buff, n, buff.length - n)) != -1)
			n += cnt;
		return r;
	}	

	public String getContent() {
		return _body;
	}
	
	public ArrayList<Header> getHeaders() {
		return _headers;
	}

	/**
	 * For a CLOB this is the full length, header characters included, or -1 when it cannot be
	 * read.
	 */
	public long getLength() {
		if (_clob != null) {
			try {
				return _clob.length();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return -1;			
		} else {
			return _body.length();
		}
		
	}

	public boolean isClob() {
		return  _clob != null;
	}

	public void setBody(String body) {
		_clob = null;
		_body = body;
	}
	
	/**
	 * Each line splits at its first colon and both sides are trimmed, so "X-A: b:c" gives the name
	 * "X-A" and the value "b:c".
	 */
	private void setHeaders(String allHeaders) {
		_headers = new ArrayList<Header>();
		String[] hdrs = allHeaders.split("\n");
		String h = null;
		String v = null;
		for (String header : hdrs) {
			// A line without ":", such as the only line of an empty header string, names no header.
			if (header.indexOf(":") < 0)
				continue;
			h = header.substring(0, header.indexOf(":")).trim().intern();
			v = header.substring(header.indexOf(":")+1).trim().intern();
			_headers.add( new Header(h,v)  );
		}
	}
	
	public static void headerDebug(HttpServletRequest req,ModApexContext ctx) throws UnsupportedEncodingException, IOException {
		
		if (ctx.isDebug()) {
			Enumeration<?> headers = req.getHeaderNames();
			String key = null;
			while (headers.hasMoreElements()) {
				key = (String)headers.nextElement();
				ctx.debug("H:" + key + "=" + req.getHeader(key) + "\n");		
			}
			ctx.debug("\n");
			Cookie[] cookies = req.getCookies();
			if (cookies != null) {
				for (int i=0; i < cookies.length; i++) {
					Cookie c = cookies[i];
					
					String name = c.getName(); 
					String value = c.getValue(); 
					ctx.debug("Cookie:" + name + " = " + value + "\n");															
				}
			}
		}
		
	}
	
	
	
	
	private String _body = null;
	private CLOB _clob;
	private long _clobStart;
	private ArrayList<Header> _headers = null;
}
