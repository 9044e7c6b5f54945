/*
 * Presents a Chunker, a closeable iterator of byte arrays, as an InputStream read one byte at a
 * time. read asks checkBuffer for a current chunk, returns one byte from it and drops the chunk
 * once it is used up, so the next read fetches another. close closes the chunker, and the static
 * chunker factory builds one by passing items through a Transform with Iterators.transform.
 */
package oracle.dbtools.rt.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;

public class ChunkedInputStream extends InputStream {

	public interface Chunker extends Iterator<byte[]>, Closeable {

	}
	
	public ChunkedInputStream(Chunker chunker) {
		this.chunker = chunker;
	}

	@Override
	public void close() throws IOException {
		chunker.close();
		super.close();
	}

	@Override
	public int read() throws IOException {
		if (!checkBuffer()) {
			return -1;
		}
		// Masking to 0..255 keeps a byte of -1 from reading as the -1 end-of-stream value.
		int c = unsignedByteToInt(buf[pos]);
		pos++;
		if (pos >= buf.length) {
			// Clearing the spent buffer makes checkBuffer fetch the next chunk and reset pos on
			// the following read.
			buf = null;
		}
		return c;
	}

	protected Chunker getChunker() {
		return chunker;
	}

	private boolean checkBuffer() throws IOException {
		if (buf == null) {
			if (chunker.hasNext()) {
				buf = chunker.next();
			} else {
				buf = null;
			}
			pos = 0;
		}
		// A drained chunker and a zero-length chunk both give false here, and buf is reset so the
		// next call asks the chunker again.
		if (buf == null || buf.length == 0) {
			buf = null;
			return false;
		}
		return true;
	}


	public static <T> Chunker chunker(final Transform<T, byte[]> transform, Iterator<T> items) {
		final Iterator<byte[]> chunks = Iterators.transform(items, transform);
		return new Chunker() {
			
			@Override
			public void remove() {
				
			}
			
			@Override
			public byte[] next() {
				return chunks.next();
			}
			
			@Override
			public boolean hasNext() {
				return chunks.hasNext();
			}
			
			@Override
			public void close() throws IOException {
				Closeables.close(chunks);
			}
		};
	}

	private static int unsignedByteToInt(byte b) {
	    return b & 0xFF;
	  }

	private final Chunker chunker;
	private final boolean more = true;

	private byte[] buf;
	private int pos = 0;

}
