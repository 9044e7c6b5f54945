/*
 * Exposes query result rows as an input stream built from chunks, one per row, each chunk being
 * that row's CSV line encoded in UTF-8.
 */
package oracle.dbtools.rt.csv.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.Text;
import oracle.dbtools.rt.csv.CommaSeparatedValues;
import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.ChunkedInputStream;

public class CSVQueryStream extends ChunkedInputStream {
    
    public CSVQueryStream(Iterator<ResultRow> results){
        super(new CSVChunker(results));
    }
    
    private static class CSVChunker extends AbstractIterator<byte[]> implements Chunker {

        CSVChunker(Iterator<ResultRow> results) {
            this.results = results;
        }

        /**
         * Takes one row per call and returns null once results has no next row.
         */
        @Override
        protected byte[] advance() {
            byte[] chunk = null;
            if (results.hasNext()) {
                ResultRow result = results.next();
                Object[] values = new Object[result.size()];
                for (int i = 0; i < values.length; i++) {
                    // Row columns are numbered from 1, so values[0] holds column 1.
                    values[i] = result.get(i + 1);
                }
                String text = CommaSeparatedValues.string(values);
                // Every chunk ends with the newline CommaSeparatedValues appends.
                chunk = text.getBytes(Text.defaultCharset()); 
            }
            return chunk;
        }

        @Override
        public void close() throws IOException {
            Closeables.close(results);
        }

        private final Iterator<ResultRow> results;
        
    }

}
