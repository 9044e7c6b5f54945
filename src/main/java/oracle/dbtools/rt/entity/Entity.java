package oracle.dbtools.rt.entity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body and the headers that describe it; closing releases both.
 */
public interface Entity extends Closeable {

    InputStream body() throws IOException;

    /**
     * XMLToJSON reads the content type and path from these.
     */
    EntityHeaders headers();

}
