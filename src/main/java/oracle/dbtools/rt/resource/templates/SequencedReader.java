/*
 * Chains a sequence of X3PReaders into one reader. next() reads the current reader and, when it is
 * exhausted, closes it and moves to the next one, carrying the handler across.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.x3p.X3PHandler;
import oracle.dbtools.rt.x3p.X3PReader;

class SequencedReader implements X3PReader
{
  @Override
  public void close() throws IOException
  {
    Closeables.close(current);
    Closeables.close(readers);
  }

  @Override
  public X3PHandler getHandler()
  {
    return current.getHandler();
  }

  @Override
  public boolean next() throws IOException
  {
    // Once every reader has been used up, current stays null and next() keeps returning false.
    if (current == null)
      return false;

    boolean hasNext = current.next();
    if (!hasNext)
      advance();

    // After an advance this reports only whether another reader exists.
    return current != null;
  }

  @Override
  public void setHandler(X3PHandler handler)
  {
    if (current != null)
      current.setHandler(handler);
  }

  SequencedReader(Iterator<X3PReader> readers)
  {
    this.readers = readers;
    advance();
  }

  private void advance()
  {
    X3PReader reader = null;
    // Null entries from the iterator are skipped.
    while (readers.hasNext() && (reader == null))
      reader = readers.next();

    // The new reader inherits the previous reader's handler. The constructor's first advance has
    // no previous reader, so the handler has to be set afterwards.
    if ((reader != null) && (current != null))
      reader.setHandler(current.getHandler());

    // The exhausted reader is closed before it is replaced.
    Closeables.close(current);
    current = reader;
  }

  private X3PReader current;
  private final Iterator<X3PReader> readers;
}
