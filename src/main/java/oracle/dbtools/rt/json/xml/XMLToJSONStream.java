/*
 * Streams the JSON rendering of an XML document in chunks. The chunker steps an X3PReader whose
 * handler is an XMLToJSONWriter, then takes and clears whatever JSON the writer buffered during
 * that step.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;

import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.ChunkedInputStream;
import oracle.dbtools.rt.web.WebException;
import oracle.dbtools.rt.x3p.X3PReader;

/**
 * The {@code XMLToJSONStream} class transcodes from XML to JSON.
 * 
 *
 */
class XMLToJSONStream extends ChunkedInputStream { 

	XMLToJSONStream(X3PReader r, JSONProfile p) { 
		super(chunker(r, p));
	}

	private static Chunker chunker(X3PReader r, JSONProfile p) { 
		return new JSONChunker(r, p);
	}

	private static class JSONChunker extends AbstractIterator<byte[]>
			implements Chunker {

		JSONChunker(X3PReader r, JSONProfile p) {
			this.r = r;
			this.w = new XMLToJSONWriter(p);

			r.setHandler(w);
		}

		@Override
		public byte[] advance() {
			try {
				byte[] chunk = null;

				boolean more = true;
				// Keeps stepping while steps add no output, so an empty chunk is returned only
				// once r.next() reports nothing more.
				for (boolean empty = true; empty && more;) {
					more = r.next();
					chunk = w.bytes();
					w.reset();
					empty = chunk.length == 0;
				}

				return chunk;
			} catch (IOException e) {
				// advance cannot throw checked exceptions, so reader failures become
				// internal-error WebExceptions.
				throw WebException.internalError(e);
			}
		}

		@Override
		public void close() throws IOException {
			this.r.close();
		}

		private final X3PReader r;
		private final XMLToJSONWriter w;
	}
}
