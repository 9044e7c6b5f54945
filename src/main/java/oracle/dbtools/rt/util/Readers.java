package oracle.dbtools.rt.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;

/**
 * Reader utilities.
 *
 */
public abstract class Readers {
	
	/**
	 * Returns a reader over <code>chars</code>.
	 * 
	 * @param chars
	 * @return a reader over <code>chars</code>.
	 */
	public static Reader reader(CharSequence chars) {
		// A null sequence gives a null reader instead of a reader over nothing.
		return chars == null ? null : new CharSequenceReader(chars);
	}
	
	/**
	 * Sequences <code>readers</code>
	 * 
	 * @param readers
	 * @return <code>readers</code> as a sequence.
	 */
	public static Reader sequence(Reader...readers) {
		return new SequencedReader(readers);
	}
	
	private static class CharSequenceReader extends Reader {
		/**
		 * @param chars
		 */
		public CharSequenceReader(CharSequence chars) {
			this.chars = chars;
		}
		
		/* (non-Javadoc)
		 * @see java.io.Reader#close()
		 */
		@Override
		public void close() throws IOException {
			// Closing also closes the wrapped sequence. The read position is left as it is.
			Closeables.close(chars);
		}
		
		/* (non-Javadoc)
		 * @see java.io.Reader#read(char[], int, int)
		 */
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			
			// start is the index of the next unread char. It only grows, so each char is delivered
			// once.
			int available = (chars.length() - start);
			int amt = Math.min(available, len);
			// When nothing is left to copy, -1 is returned.
			int read = -1;
			if (amt > 0) {
				CharSequence sub = chars.subSequence(start, (start + amt));
				char[] subChars = sub.toString().toCharArray();
				System.arraycopy(subChars, 0, cbuf, off, amt);
				start += amt;
				read = amt;
			}
			return read;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return chars.toString();
		}
		
		private final CharSequence chars;
		private int start = 0;
	}
	
	private static class SequencedReader extends Reader {
		/**
		 * @param readers
		 */
		SequencedReader(Reader[] readers) {
			this.readers = Iterators.iterator(readers);
			// The first non-null reader is picked up at construction.
			this.reader = nextReader();
		}
		
		/* (non-Javadoc)
		 * @see java.io.Reader#close()
		 */
		@Override
		public void close() throws IOException {
			Closeables.close(readers);
		}
		
		/* (non-Javadoc)
		 * @see java.io.Reader#read(char[], int, int)
		 */
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			
			if (reader == null) {
				return -1;
			}
			
			int count = 0;
			int remaining = len;
			int destPos = off;
			
			while((remaining > 0) && (reader != null)) 	{
				// Keeps filling the buffer across reader boundaries until len chars are read or
				// every reader is used up.
				int read = reader.read(cbuf, destPos, remaining);
				if (read > 0) {
					remaining -= read;
					destPos += read;
					count += read;
				} else {
					reader = nextReader();
				}
			}
			// all readers exhausted without reading anything signals end of stream
			if (count == 0 && reader == null) {
				return -1;
			}
			return count;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return readers.toString();
		}
		
		// skips over null entries
		private Reader nextReader() {
			Reader reader;
			for (reader = null; readers.hasNext() && (reader == null);reader = readers.next())
				;
			return reader;
		}
		
		private Reader reader;
		private final Iterator<Reader> readers;
	}
}
