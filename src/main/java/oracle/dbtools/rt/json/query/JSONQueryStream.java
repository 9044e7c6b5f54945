/*
 * Streams a query result as JSON bytes, one chunk per row, instead of building the whole document
 * at once. The chunker writes into a JSONFormatter backed by a StringBuilder it owns; each advance
 * renders a row, takes the buffered text as bytes and empties the buffer. In all-rows mode the
 * output is an object holding an items array, opened in the constructor and closed after the last
 * row. In single-row mode the first row is a bare object and later rows are never read.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Iterator;

import javax.xml.namespace.QName;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONFormatter;
import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.ChunkedInputStream;
import oracle.dbtools.rt.util.StringBuilders;
import oracle.dbtools.rt.util.Timestamps;

/**
 * The {@code JSONQueryStream} class transforms a query result into a JSON array.
 */
public class JSONQueryStream extends ChunkedInputStream { 

	public JSONQueryStream(Iterator<ResultRow> query, boolean firstRowOnly) {
		super(new JSONChunker(query, firstRowOnly));
	}

    private static class JSONChunker extends AbstractIterator<byte[]>
    implements Chunker {
    	
        public JSONChunker(Iterator<ResultRow> query, boolean firstRowOnly) {
            this.query = query;
            this.firstRowOnly = firstRowOnly;
        	// Runs after firstRowOnly is assigned because the wrapper depends on it; its opening
        	// text stays buffered until the first advance.
        	preventArrayHijacking();
        }
        
        @Override
        public void close() throws IOException {
        	// Releases the formatter, the buffer and the row iterator together.
        	Closeables.close(w, text, query);
        }

        @Override
        protected byte[] advance() {
        	byte[] chunk = null;
            if ( query.hasNext() ) {
            	// After one row in single-row mode this returns null at once, ending the stream
            	// without taking another row.
            	if ( firstRowOnly && count > 0) {
            		return chunk;
            	}
                ResultRow r = query.next();
                count++;
            	JSONBuilder b = JSONBuilder.o();
                // Columns are addressed from 1 up to size inclusive.
                for (int i = 1; i <= r.size(); i++) {
                	String n = r.name(i);
                	Object v = r.get(i);
                	if ( v instanceof Timestamp ) {
                		// Timestamps are sent as strings made from their milliseconds; every other
                		// value goes to JSONBuilder.v unchanged.
                		v = Timestamps.toString(((Timestamp) v).getTime());
                	}
                	b.p(n, JSONBuilder.v(v));
                }
                JSONBuilder.render(w, b.build());
            } else {
            	// Single-row mode never opened a wrapper, so there is nothing to close.
            	if ( ! firstRowOnly ) {
            		w.endArray();
            		w.end();
            	}
            }
            w.flush();
            // Once the rows and the wrapper's closing text have been returned nothing more is
            // written, and returning null ends the stream.
            if ( text.length() == 0 ) {
            	return chunk;
            }
            // Example: the first advance in all-rows mode returns the wrapper opening followed by
            // row one, because the constructor's text is still buffered.
            chunk = StringBuilders.bytes(text);
            StringBuilders.reset(text);
            
            return chunk;
        }
        
        // Wraps the rows in an object so the response is never a bare JSON array
        private void preventArrayHijacking() {
        	if ( ! firstRowOnly ) {
	        	w.start();
	        	w.name(ANTI_HIJACKING);
	        	w.startArray();
        	}
        }
        
        // ----- State

        private int count = 0;
        private final boolean firstRowOnly; 
        private final Iterator<ResultRow> query;
        /**
         * Shared with w as its output; emptied after each chunk is taken.
         */
        private final StringBuilder text = new StringBuilder();
        private final JSONFormatter w = new JSONFormatter(text);
    }
    
    // ----- Constants

    public static final QName ANTI_HIJACKING = new QName("items");

}
