package oracle.dbtools.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

import oracle.dbtools.rt.web.WebException;

/**
 * Wraps a Java reader as an input stream.
 * 
 *
 */
public class ReaderStream extends ChunkedInputStream {
	
	/**
	 * Produces up to 2048 chars per chunk, each encoded separately with the given charset.
	 */
	private static final class CharChunker extends AbstractIterator<byte[]> implements Chunker {
		
		private CharChunker(Reader r, Charset charset) {
			this.r = r;
			this.charset = charset;
		}
		
		/* (non-Javadoc)
		 * @see java.io.Closeable#close()
		 */
		@Override
		public void close() throws IOException {
		}
		
		@Override
		protected byte[] advance() {
			
			try {
				char[] chars = new char[2048];
				int read = r.read(chars);
				if (read == -1) {
					// End of the reader yields an empty array rather than null.
					return EMPTY;
				}
				String text = new String(chars, 0, read);
				return text.getBytes(charset);
			} catch (IOException e) {
				throw WebException.internalError(e);
			}
		}
		
		private final Charset charset;
		private final Reader r;
	}

	private ReaderStream(Reader r, Charset charset) {
		super(new CharChunker(r, charset));
	}
	
	/**
	 * Returns an input stream which copies the contents of <code>r</code> using character encoding 
	 * <code>charset</code>.
	 * 
	 * @param r
	 * @param charset
	 * @return an input stream which copies the contents of <code>r</code>.
	 */
	public static InputStream stream(Reader r, Charset charset) {
		return new ReaderStream(r, charset);	
	}
		
	private static final byte[] EMPTY = new byte[0];
}
