package oracle.dbtools.rt.x3p.buffer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A handle to buffered content that is copied into an XML stream as is.
 */
public interface BufferHandle extends Closeable {

  /**
   * The handle is Closeable: its holder closes it after the content is copied.
   */
  InputStream getStream() throws IOException;

}
