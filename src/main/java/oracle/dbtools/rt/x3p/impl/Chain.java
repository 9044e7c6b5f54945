/*
 * Runs each event of the source readers through the filters one at a time and emits, in order, the
 * readers the filters inserted before it, the event unless suppressed, and then the readers
 * inserted after it. Filtered pulls events lazily: it drains its pending queue before taking the
 * next source event. For each event a fresh Mutation acts both as the handler the event is
 * replayed to and as the mutator through which each filter reports back.
 */
package oracle.dbtools.rt.x3p.impl;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PFilter;
import oracle.dbtools.rt.x3p.X3PFilterChain;
import oracle.dbtools.rt.x3p.X3PHandler;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * A filter chain. Each event is offered to the filters in order; a filter may suppress it, which
 * hides it from the later filters and the output, and may insert readers before or after it. The
 * inserted events go to the output unfiltered.
 */
class Chain implements X3PFilterChain
{
  Chain(X3PFilter[] filters)
  {
    this.filters = filters;
  }
  
  @Override
  public X3PReader filter(Iterable<X3PReader> readers)
  {
    // The readers become one event iterator, Filtered is wrapped back as readers, and the first of
    // those is returned.
    return X3PReaderAdaptor.wrap(new Filtered(X3PReaderAdaptor.unwrap(readers))).iterator().next();
  }
  
  private final X3PFilter[] filters;
  
  /**
   * The filtered events of a source.
   */
  private final class Filtered extends AbstractIterator<Event> implements Closeable
  {
    Filtered(Iterator<Event> source)
    {
      this.source = source;
    }
    
    @Override
    public void close()
    {
      Closeables.close(source);
    }
    
    @Override
    protected Event advance()
    {
      // Loops because an event can yield nothing, for example when it is suppressed with no
      // insertions; the next source event is then pulled.
      while (true) {
        while (!pending.isEmpty()) {
          if (pending.getFirst().hasNext()) {
            return pending.getFirst().next();
          }
          pending.removeFirst();
        }
        if (!source.hasNext()) {
          // Null is returned only when both the queue and the source are exhausted.
          return null;
        }
        filter(source.next());
      }
    }
    
    /** Queues the outcome of passing one event through the filters. */
    private void filter(Event e)
    {
      // A new Mutation for each event keeps one event's suppression and insertions from leaking
      // into the next.
      final Mutation m = new Mutation();
      for (X3PFilter f : filters) {
        m.filter = f;
        e.invoke(m);
        // Insertions made by earlier filters still stand: with filters A then B, if A inserts
        // reader r before and B suppresses, the output is r's events and not event e.
        if (m.suppressed) {
          break;
        }
      }
      // Inserted readers go straight onto the queue without passing through filter(), which is why
      // their events bypass the filters.
      pending.addAll(m.before);
      if (!m.suppressed) {
        pending.add(Iterators.iterator(e));
      }
      pending.addAll(m.after);
    }
    
    private final LinkedList<Iterator<Event>> pending = new LinkedList<>();
    private final Iterator<Event> source;
  }
  
  /**
   * Hands an event to the current filter and records what the filters asked for.
   */
  private static final class Mutation implements X3PFilter.Mutator, X3PHandler
  {
    @Override
    public void after(Iterable<X3PReader> reader)
    {
      after.add(X3PReaderAdaptor.unwrap(reader));
    }
    
    @Override
    public void before(Iterable<X3PReader> reader)
    {
      before.add(X3PReaderAdaptor.unwrap(reader));
    }
    
    @Override
    public void characters(char[] ch, int start, int length)
    {
      filter.characters(ch, start, length, this);
    }
    
    @Override
    public void endDocument()
    {
      filter.endDocument(this);
    }
    
    @Override
    public void endElement(QName name)
    {
      filter.endElement(name, this);
    }
    
    @Override
    public void endPrefixMapping(String prefix)
    {
      filter.endPrefixMapping(prefix, this);
    }
    
    @Override
    public void processingInstruction(String target, String data)
    {
      filter.processingInstruction(target, data, this);
    }
    
    @Override
    public void skippedEntity(String name)
    {
      filter.skippedEntity(name, this);
    }
    
    @Override
    public void startDocument()
    {
      filter.startDocument(this);
    }
    
    @Override
    public void startElement(QName name, X3PAttributes atts)
    {
      filter.startElement(name, atts, this);
    }
    
    @Override
    public void startPrefixMapping(String prefix, String uri)
    {
      filter.startPrefixMapping(prefix, uri, this);
    }
    
    @Override
    public void stream(BufferHandle stream)
    {
      filter.stream(stream, this);
    }
    
    @Override
    public void suppress()
    {
      suppressed = true;
    }
    
    private final List<Iterator<Event>> after = new ArrayList<>();
    private final List<Iterator<Event>> before = new ArrayList<>();
    /**
     * Set before each invoke; the handler methods forward the event to whichever filter this
     * holds.
     */
    private X3PFilter filter;
    private boolean suppressed = false;
  }
}
