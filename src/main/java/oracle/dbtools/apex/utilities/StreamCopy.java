/*
 * Both drains read up to 8192 units at a time and write each chunk until read returns -1; the
 * string helpers collect a drain's output.
 */
package oracle.dbtools.apex.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Copies streams and readers, and turns them into strings. Text is UTF-8 (see {@link Text}). The
 * source is read to its end; neither side is closed.
 */
public abstract class StreamCopy {

	private StreamCopy() {
	}

	public static void drain(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Flushed so bytes still held by a buffered out reach their target; the character drain
		// never flushes.
		out.flush();
	}

	public static void drain(Readable in, Appendable out) throws IOException {
		CharBuffer buffer = CharBuffer.allocate(BUFFER_SIZE);
		while (in.read(buffer) != -1) {
			// Flip limits the buffer to what was just read before appending; clear then readies it
			// for the next read.
			buffer.flip();
			out.append(buffer);
			buffer.clear();
		}
	}

	public static String string(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		drain(in, bytes);
		// Decoded only once all bytes are in, so a UTF-8 character split across two reads stays
		// whole.
		return Text.toString(bytes.toByteArray());
	}

	public static String string(Reader in) throws IOException {
		StringBuilder text = new StringBuilder();
		drain(in, text);
		return text.toString();
	}

	public static InputStream toInputStream(String text) throws IOException {
		return new ByteArrayInputStream(Text.getBytes(text));
	}

	public static InputStream emptyStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	private static final int BUFFER_SIZE = 8192;
}
