// Stand-in for the driver's BLOB: a LOB held in memory, temporary or read from a table.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB implements Blob {
	public static final int DURATION_SESSION = 10;

	private byte[] data = new byte[0];

	public BLOB(byte[] bytes) {
		data = bytes;
	}

	public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
		return new BLOB(new byte[0]);
	}

	/** Frees the LOB; later use fails. */
	public void close() throws SQLException {
		data = null;
	}

	@Override
	public void free() throws SQLException {
		close();
	}

	private byte[] data() throws SQLException {
		if (data == null) {
			throw new SQLException("ORA-22922: the LOB is gone", "99999", 22922);
		}
		return data;
	}

	@Override
	public long length() throws SQLException {
		return data().length;
	}

	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		int from = (int) Math.min(pos - 1, data().length);
		return Arrays.copyOfRange(data, from, (int) Math.min(data.length, from + (long) length));
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(data());
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		return new ByteArrayInputStream(getBytes(pos, (int) length));
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		byte[] d = data();
		outer: for (int i = (int) start - 1; i <= d.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (d[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i + 1;
		}
		return -1;
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		return position(pattern.getBytes(1, (int) pattern.length()), start);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		byte[] d = data();
		int at = (int) pos - 1;
		if (at + len > d.length) {
			d = Arrays.copyOf(d, at + len);
		}
		System.arraycopy(bytes, offset, d, at, len);
		data = d;
		return len;
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		data();
		final long at = pos;
		return new ByteArrayOutputStream() {
			@Override
			public void flush() {
				try {
					setBytes(at, buf, 0, count);
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void close() {
				flush();
			}
		};
	}

	@Override
	public void truncate(long len) throws SQLException {
		data = Arrays.copyOf(data(), (int) len);
	}
}
