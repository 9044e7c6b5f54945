package oracle.dbtools.rt.x3p;

import java.io.Closeable;
import java.io.IOException;

/**
 * A pull reader of XML events: each {@link #next()} pushes the next event to the handler.
 */
public interface X3PReader extends Closeable {

  /**
   * Delivers the next event to the handler; a reader without a handler drops the event.
   * 
   * @return false once no events remain
   * @throws IOException on read errors
   */
  boolean next() throws IOException;

  X3PHandler getHandler();

  /**
   * A handler set between calls receives the events of every later next().
   */
  void setHandler(X3PHandler handler);

}
