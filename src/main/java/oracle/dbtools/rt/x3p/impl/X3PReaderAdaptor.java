package oracle.dbtools.rt.x3p.impl;

import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.x3p.X3PHandler;
import oracle.dbtools.rt.x3p.X3PReader;

/**
 * Reader adaptor for basic event stream lists.
 */
class X3PReaderAdaptor implements X3PReader, Iterable<X3PReader>
{
  /**
   * Standard constructor.
   * 
   * @param eventIterator Events.
   */
  private X3PReaderAdaptor(Iterator<Event> eventIterator)
  {
    this.eventIterator = eventIterator;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see java.io.Closeable#close()
   */
  @Override
  public void close()
  {
    // Closing the reader closes the event iterator it was created on.
    Closeables.close(eventIterator);
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PReader#getHandler()
   */
  @Override
  public X3PHandler getHandler()
  {
    return handler;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<X3PReader> iterator()
  {
    return new ReaderIterator();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PReader#next()
   */
  @Override
  public boolean next()
  {
    // Each call delivers at most one event to the handler; false means the events are exhausted.
    if (eventIterator.hasNext()) {
      eventIterator.next().invoke(handler);
      return true;
    }
    return false;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PReader#setHandler(X3PHandler)
   */
  @Override
  public void setHandler(X3PHandler handler)
  {
    this.handler = handler;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return eventIterator.toString();
  }
  
  /** Reader view. */
  private X3PReader asReader()
  {
    return this;
  }
  
  /**
   * Compose a list of readers.
   * @param reader Initial reader.
   * @return Iterable of composed elements.
   */
  public static Iterable<X3PReader> compose(X3PReader reader)
  {
    // Just unwrap...
    if (reader instanceof X3PReaderAdaptor) {
      // The adaptor is itself an Iterable of one reader, so it is returned unchanged.
      return (X3PReaderAdaptor) reader;
    }
    // Must implement additional wrapping to compose...
    throw new RuntimeException("Cannot compose: " + reader.getClass());
  }
  
  /**
   * Unwrap a list to obtain reader events.
   * @param reader Readers.
   * @return Events.
   */
  public static Iterator<Event> unwrap(Iterable<X3PReader> reader)
  {
    // Unwrapping walks down to the raw event iterator where it can; otherwise the readers are
    // flattened into one event sequence.
    if (reader instanceof X3PReaderAdaptor) {
      return ((X3PReaderAdaptor) reader).eventIterator;
    }
    Iterator<X3PReader> iter = reader.iterator();
    if (iter instanceof ReaderIterator) {
      return ((ReaderIterator) iter).eventIterator();
    }
    return new CompoundIterator(iter);
  }
  
  /**
   * Wrap an iterator of events as a single reader.
   * @param eventIterator Event iterator.
   * @return Iterable object.
   */
  public static Iterable<X3PReader> wrap(Iterator<Event> eventIterator)
  {
    return new X3PReaderAdaptor(eventIterator);
  }
  
  /**
   * Unwrap a reader to obtain reader events.
   * @param r Reader.
   * @return Events.
   */
  private static Iterator<Event> unwrap(X3PReader r)
  {
    if (r instanceof X3PReaderAdaptor) {
      return ((X3PReaderAdaptor) r).eventIterator;
    }
    throw new RuntimeException("Cannot unwrap: " + r.getClass());
  }
  
  /**
   * Compound iterator over elements in an inner iterator.
   */
  private static final class CompoundIterator extends AbstractIterator<Event>
  {
    /**
     * Standard constructor.
     * @param elements Elements to flatten.
     */
    public CompoundIterator(Iterator<X3PReader> elements)
    {
      this.elements = elements;
    }
    
    /**
     * Close the iterator.
     */
    public void close()
    {
      // Closes the active source and then every reader not yet reached.
      if (current != null) {
        Closeables.close(current);
      }
      while (elements.hasNext()) {
        Closeables.close(elements.next());
      }
      Closeables.close(elements);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      return elements.toString();
    }
    
    /**
     * @see oracle.dbtools.rt.util.AbstractIterator#advance()
     */
    @Override
    protected final Event advance()
    {
      Event e = null;
      while (!end && (e == null)) {
        // Moves past empty or finished sources, closing each one, until a source has an event or
        // none are left.
        while ((current == null) || (!current.hasNext())) {
          if (current != null) {
            Closeables.close(current);
          }
          if (elements.hasNext()) {
            current = unwrap(elements.next());
          }
          else {
            end = true;
            // Resources are released as soon as the last source runs out, so a caller need not
            // close.
            close();
            break;
          }
          
        }
        // Return the event...
        if (!end) {
          e = current.next();
        }
      }
      return e;
    }
    
    private Iterator<Event> current;
    private final Iterator<X3PReader> elements;
    private boolean end = false;
  }
  
  /**
   * Reader iterator adaptor.
   */
  private final class ReaderIterator implements Iterator<X3PReader>
  {
    /**
     * {@inheritDoc}
     * 
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
      return !done;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see Iterator#next()
     */
    @Override
    public X3PReader next()
    {
      // A single reader is produced: the first next() gives this adaptor and hasNext() is false
      // afterwards.
      done = true;
      return asReader();
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see Iterator#remove()
     */
    @Override
    public void remove()
    {
    }
    
    /** Access event iterator. */
    private Iterator<Event> eventIterator()
    {
      return eventIterator;
    }
    
    private boolean done = false;
  }
  
  private final Iterator<Event> eventIterator;
  private X3PHandler handler;
}
