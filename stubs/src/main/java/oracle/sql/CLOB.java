// Stand-in for the driver's CLOB: character data held in memory.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

public class CLOB implements Clob {
	private StringBuilder data;

	public CLOB(String text) {
		data = new StringBuilder(text);
	}

	private StringBuilder data() throws SQLException {
		if (data == null) {
			throw new SQLException("ORA-22922: the LOB is gone", "99999", 22922);
		}
		return data;
	}

	@Override
	public long length() throws SQLException {
		return data().length();
	}

	@Override
	public String getSubString(long pos, int length) throws SQLException {
		int from = (int) Math.min(pos - 1, data().length());
		return data.substring(from, (int) Math.min(data.length(), from + (long) length));
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		return new StringReader(data().toString());
	}

	@Override
	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return new StringReader(getSubString(pos, (int) length));
	}

	@Override
	public InputStream getAsciiStream() throws SQLException {
		return new ByteArrayInputStream(data().toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public long position(String search, long start) throws SQLException {
		return data().indexOf(search, (int) start - 1) + 1;
	}

	@Override
	public long position(Clob search, long start) throws SQLException {
		return position(search.getSubString(1, (int) search.length()), start);
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	@Override
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		StringBuilder d = data();
		int at = (int) pos - 1;
		while (d.length() < at) {
			d.append(' ');
		}
		d.replace(at, Math.min(d.length(), at + len), str.substring(offset, offset + len));
		return len;
	}

	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		data();
		final long at = pos;
		return new StringWriter() {
			@Override
			public void close() {
				try {
					setString(at, toString());
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLException("not supported by the stand-in");
	}

	@Override
	public void truncate(long len) throws SQLException {
		data().setLength((int) len);
	}

	@Override
	public void free() {
		data = null;
	}

	@Override
	public String toString() {
		return String.valueOf(data);
	}
}
