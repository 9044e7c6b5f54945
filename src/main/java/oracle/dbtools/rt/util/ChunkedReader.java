/*
 * Reads characters from char arrays made by applying a Transform to each item of an iterator. The
 * constructor prefetches the first chunk, and read copies across chunk boundaries, moving pos and
 * fetching chunks as each runs out. close hands the chunk iterator to Closeables.close.
 */
package oracle.dbtools.rt.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;

public class ChunkedReader<T> extends Reader {

	public ChunkedReader(Iterator<T> items, Transform<T, char[]> transform) {
		this.chunks = Iterators.transform(items, transform);
		chunk = nextChunk();
	}

	@Override
	public void close() throws IOException {
		Closeables.close(chunks);
	}

	@Override
	public int read(char[] dest, int off, int len) throws IOException {
		if (chunk == null) {
			return -1;
		}
		int count = 0;
		int available = chunk.length - pos;
		int remaining = len;
		int destPos = off;
		// Example: with 3 chars left in the chunk and len 5, it copies 3, fetches the next chunk,
		// then copies 2 from it and leaves pos at 2; if chunks run out first, the partial count is
		// returned.
		while (available < remaining && chunk != null) {
			System.arraycopy(chunk, pos, dest, destPos, available);
			count += available;
			destPos += available;
			remaining -= available;
			pos = 0;
			chunk = nextChunk();
			if (chunk != null) {
				available = chunk.length;
			} else {
				available = 0;
			}
		}
		if (chunk != null) {
			System.arraycopy(chunk, pos, dest, destPos, remaining);
			pos += remaining;
			count += remaining;
		}
		return count;
	}

	private char[] nextChunk() {
		char[] chunk = null;
		// Null and zero-length arrays are skipped while more remain, and null is returned once the
		// iterator is drained.
		while (this.chunks.hasNext() && (chunk == null || chunk.length == 0)) {
			chunk = this.chunks.next();
		}
		return chunk;
	}

	private char[] chunk = null;
	private final Iterator<char[]> chunks;
	private int pos = 0;
}
