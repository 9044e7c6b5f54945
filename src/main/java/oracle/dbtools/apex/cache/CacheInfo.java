/*
 * Holds one serializable cache entry: the lookup key, the cached file, the response headers and
 * the procedure name, along with the creation time taken at construction and a last-modified time
 * parsed from the headers.
 */
package oracle.dbtools.apex.cache;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import oracle.dbtools.apex.Header;

public class CacheInfo implements Serializable {
	private static final long serialVersionUID = 35L;// required when saving/retrieving cache file

	private String _key = null;

	private File _file = null;

	private long _createdTime = 0;

	private ArrayList<Header> _headers = null;

	/**
	 * Milliseconds since the epoch from the Last-Modified header; it stays 0 when no such header
	 * is present or none parses.
	 */
	private long _lastModified;

	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

	private String _procedureName = null;

	public CacheInfo(String key, File file, ArrayList<Header> headers, String procedureName) {
		_key = key;
		_file = file;
		_headers = headers;
		_createdTime = System.currentTimeMillis();
		_procedureName = procedureName;

		// Locale.US lets the English day and month names of the date form parse whatever the
		// default locale is; when several Last-Modified headers exist, the last one that parses
		// wins.
		SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		for (Header h : headers) {
			if (h.getName().equals("Last-Modified")) {
				try {
					Date d = sf.parse(h.getValue());
					_lastModified = d.getTime();
				} catch (ParseException e) {
					// an unparseable Last-Modified value is ignored
				}
				continue;
			}
		}
	}

	public String getLookupKey() {
		return _key;
	}

	public File getFile() {
		return _file;
	}

	public long getCreatedTime() {
		return _createdTime;
	}

	public long getLastModified() {
		return _lastModified;
	}

	public ArrayList<Header> getHeaders() {
		return _headers;
	}

	public String getProcedureName() {
		return _procedureName;
	}
}
